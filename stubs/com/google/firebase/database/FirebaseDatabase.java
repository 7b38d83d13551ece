// Stand-in for Firebase Realtime Database (not served by any registry here): FirebaseDatabase.
// It plays the server too: it keeps the tree in memory, applies writes, answers queries and
// calls listeners back on the main thread.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    // One database per running Android application (ActivityThread.currentApplication()): the data
    // lives as long as the app does. A new application object gets a new database, started from the
    // seed; under Robolectric every test is a new application, so every test starts from the seed.
    private static FirebaseDatabase instance;
    private static Application instanceApp;

    // Characters in ASCII order, so push keys sort as the numbers they encode.
    private static final String PUSH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPush;

    // The tree: nested TreeMaps with String, Long, Double and Boolean leaves; null when empty.
    // A map in the tree is never changed: a write builds new maps along its path, so a snapshot
    // keeps the data as it was when it was taken.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    // A listener attached with addValueEventListener, and the data it was last given.
    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean persistent;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean persistent) {
            this.query = query;
            this.listener = listener;
            this.persistent = persistent;
        }
    }

    private FirebaseDatabase() {
        root = loadSeed();
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || app != instanceApp) {
            instance = new FirebaseDatabase();
            instanceApp = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    static Object lookup(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    // The node at a path. ".info/serverTimeOffset" is 0: this server runs on the device's clock.
    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return path.size() == 2 && path.get(1).equals("serverTimeOffset") ? (Object) 0L : null;
        }
        return lookup(root, path);
    }

    synchronized void write(List<String> path, Object value) {
        root = replace(root, path, 0, normalize(value));
        // Tell each listener whose data this changed.
        for (Registration r : new ArrayList<>(registrations)) {
            Object now = r.query.evaluate();
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
    }

    // A copy of node with value at path (null removes it); maps left empty are removed too.
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (!(node instanceof Map) && value == null) return node;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(i);
        Object child = replace(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // Values as the server keeps them: whole numbers as Long, the timestamp placeholder as the time.
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean persistent) {
        Registration r = new Registration(query, listener, persistent);
        r.last = query.evaluate();
        if (persistent) registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void unlisten(ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    private synchronized boolean isRegistered(Registration r) {
        return registrations.contains(r);
    }

    // Calls back later on the main thread, as the real client does, with the data taken now;
    // a listener removed in the meantime is not called.
    private void deliver(Registration r, Object value) {
        DataSnapshot snapshot = new DataSnapshot(r.query.key(), value);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!r.persistent || isRegistered(r)) r.listener.onDataChange(snapshot);
        });
    }

    // A key for push(): ten characters of the time (in microsecond steps, raised by one when
    // needed so it always grows), then four random ones. Each key sorts after the ones before.
    static synchronized String pushKey() {
        lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        char[] key = new char[15];
        key[0] = '-';
        long n = lastPush;
        for (int i = 10; i >= 1; i--) {
            key[i] = PUSH_CHARS.charAt((int) (n % 62));
            n /= 62;
        }
        for (int i = 11; i < key.length; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(62));
        }
        return new String(key);
    }

    // What the game's operator keeps on the server: the class-path resource /database.json.
    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/database.json")) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return fromJson(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read /database.json", e);
        }
    }

    // JSON objects become maps, whole numbers Longs; nulls and arrays are left out.
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            TreeMap<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = fromJson(object.get(key));
                if (value != null) map.put(key, value);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof Integer || json instanceof Long) return ((Number) json).longValue();
        if (json instanceof Number) return ((Number) json).doubleValue();
        if (json instanceof String || json instanceof Boolean) return json;
        return null;
    }
}
