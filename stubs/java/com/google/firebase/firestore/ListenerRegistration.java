// Stand-in for Firestore: what addSnapshotListener hands back; remove() stops the listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
