// A replacement for the Firebase Realtime Database DatabaseReference: a location in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        String sub = FirebaseDatabase.normalizePath(pathString);
        return new DatabaseReference(db, path.isEmpty() ? sub : sub.isEmpty() ? path : path + "/" + sub);
    }

    /** A child under a new key that sorts after every key pushed before; nothing is written yet. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    /** The last part of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(path, value);
        db.write(update);
        return Tasks.forResult(null);
    }

    /** Each key is a path relative to this location; each value is set there, all in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> absolute = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) absolute.put(child(e.getKey()).path, e.getValue());
        db.write(absolute);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
