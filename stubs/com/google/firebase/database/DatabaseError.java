package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database, which can't be had here. The in-memory tree never
 * fails a read, so no error is ever reported; the type exists because the listener names it.
 */
public class DatabaseError {
}
