// Stand-in for Firestore: receives a snapshot listener's events on the main thread.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException e);
}
