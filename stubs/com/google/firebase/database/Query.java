// Stand-in for Firebase Realtime Database (not served by any registry here): Query.
// A location plus an order, bounds and limits, evaluated against the tree whenever it is read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private List<String> orderBy;     // child path to order by; null orders by key
    private Object start, end;        // inclusive bounds (Double or String); null when unset
    private int first, last;          // limitToFirst / limitToLast; 0 when unset

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(database, path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.first = first;
        q.last = last;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copy();
        q.orderBy = FirebaseDatabase.split(child);
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(double value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be positive");
        Query q = copy();
        q.first = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be positive");
        Query q = copy();
        q.last = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    // Removes the listener wherever it was attached.
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // The data now: the node itself, or for an ordered, bounded or limited query the matching
    // children in the query's order (null when none match).
    @SuppressWarnings("unchecked")
    Object evaluate() {
        Object node = database.read(path);
        if (orderBy == null && start == null && end == null && first == 0 && last == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = sortValue(e);
            if ((start == null || compare(v, start) >= 0) && (end == null || compare(v, end) <= 0)) {
                children.add(e);
            }
        }
        children.sort((a, b) -> {
            int c = compare(sortValue(a), sortValue(b));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        if (first > 0 && children.size() > first) children = children.subList(0, first);
        if (last > 0 && children.size() > last) children = children.subList(children.size() - last, children.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), e.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        return orderBy == null ? child.getKey() : FirebaseDatabase.lookup(child.getValue(), orderBy);
    }

    // The server's order of values: missing, false, true, numbers, strings, then maps.
    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 1) return Boolean.compare((Boolean) a, (Boolean) b);
        if (ra == 2) {
            if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 3) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
