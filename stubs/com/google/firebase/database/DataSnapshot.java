// Stand-in for Firebase Realtime Database (not served by any registry here): DataSnapshot.
// The data at a location (or a query's result) as it was when the snapshot was taken.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    // A leaf, a map of children (in key order, or in a query's order), or null when missing.
    // The maps come from the tree, which never changes them.
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    // A String, Long, Double, Boolean, a Map of the children, or null.
    public Object getValue() {
        return export(value);
    }

    public <T> T getValue(Class<T> type) {
        Object v = export(value);
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Long.class) return type.cast(n.longValue());
            if (type == Integer.class) return type.cast(n.intValue());
            if (type == Double.class) return type.cast(n.doubleValue());
        }
        if (v != null && !type.isInstance(v)) {
            throw new IllegalArgumentException("Cannot read " + v + " as " + type.getName());
        }
        return type.cast(v);
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.split(path);
        String childKey = parts.isEmpty() ? key : parts.get(parts.size() - 1);
        return new DataSnapshot(childKey, FirebaseDatabase.lookup(value, parts));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    // A copy for the caller (maps keep their order), so the tree stays as it was.
    private static Object export(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            copy.put((String) e.getKey(), export(e.getValue()));
        }
        return copy;
    }
}
