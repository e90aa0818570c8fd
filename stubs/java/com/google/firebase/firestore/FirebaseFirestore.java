// Stand-in for Cloud Firestore: one in-memory document store for the process, held by its client zzm.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.obfuscated.zzm;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
    private zzm client;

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

    synchronized zzm client() {
        if (client == null) {
            client = zzm.start(FirebaseApp.getInstance().getApplicationContext(), settings.timestampsInSnapshots);
        }
        return client;
    }
}
