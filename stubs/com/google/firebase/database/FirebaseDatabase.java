package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database, which can't be had here. A small in-memory tree:
 * each node is the map of values stored at its path. It holds nothing until the host (a test, or a
 * run that plays the server) writes a node with setValue.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Map<String, Object>> nodes = new HashMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    /**
     * The database.
     */
    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /**
     * The root reference.
     */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * The host's write: stores the node at path (null removes it) and tells its listeners.
     */
    public static void setValue(String path, Map<String, Object> value) {
        List<ValueEventListener> toTell;
        synchronized (instance) {
            if (value == null) {
                instance.nodes.remove(path);
            } else {
                instance.nodes.put(path, new HashMap<>(value));
            }
            // Only listeners on this exact path are told, and nodes are flat maps. Firebase also
            // tells listeners on parent paths, whose snapshots include the child.
            toTell = new ArrayList<>(instance.listeners.getOrDefault(path, new ArrayList<>()));
        }
        for (ValueEventListener listener : toTell) {
            listener.onDataChange(instance.snapshot(path));
        }
    }

    synchronized DataSnapshot snapshot(String path) {
        return new DataSnapshot(nodes.get(path));
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        listeners.getOrDefault(path, new ArrayList<>()).remove(listener);
    }
}
