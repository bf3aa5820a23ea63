package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database, which can't be had here: told the value of a node
 * when it is added and each time the node is written.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
