package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database, which can't be had here: a path in the in-memory
 * tree.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The reference to a child path.
     */
    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Adds a value listener. Like the real one, it is told the node's
     * current value at once, exists or not, and again on each write.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        // The value is delivered synchronously, before this method returns, whereas Firebase
        // delivers it later on the main thread.
        listener.onDataChange(database.snapshot(path));
        return listener;
    }

    /**
     * Stops telling a listener added with addValueEventListener.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
