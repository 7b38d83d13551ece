// Stand-in for Firebase Realtime Database (not served by any registry here): DatabaseReference.
// A location in the tree; paths are '/'-separated.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(database, full);
    }

    // A child with a new unique key that sorts after every key pushed before it.
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    // The last path segment; null at the root.
    public String getKey() {
        return key();
    }

    // Stores a String, Boolean, number or ServerValue.TIMESTAMP here; null removes the node.
    public void setValue(Object value) {
        database.write(path, value);
    }
}
