// Stand-in for Cloud Firestore: one in-memory document store for the process, held by its Client.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.obfuscated.Client;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private Client client;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    // Settings take effect when the client starts, on the first read, write or listen.
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    synchronized Client client() {
        if (client == null) {
            client = Client.start(FirebaseApp.getInstance().getApplicationContext(), settings.timestampsInSnapshots);
        }
        return client;
    }
}
