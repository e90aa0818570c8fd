// Stand-in for Firestore: a reference to the document at a slash-separated path.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.obfuscated.Client;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /**
     * Reads from memory and hands back a task that has already completed, unlike Firestore, whose
     * read finishes later.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot(firestore.client().read(path)));
    }

    public Task<Void> set(Map<String, Object> data) {
        return firestore.client().write(Client.SET, path, data);
    }

    // Fails with NOT_FOUND when the document does not exist.
    public Task<Void> update(Map<String, Object> data) {
        // Map keys are stored as literal field names, not read as dot-separated paths into nested
        // maps as Firestore reads them.
        return firestore.client().write(Client.UPDATE, path, data);
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> delete() {
        return firestore.client().write(Client.DELETE, path, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return listen(listener)::run;
    }

    // The listener is removed when the activity stops.
    public ListenerRegistration addSnapshotListener(final Activity activity, EventListener<DocumentSnapshot> listener) {
        final Runnable stop = listen(listener);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity a) {
                if (a == activity) {
                    stop.run();
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        return stop::run;
    }

    private Runnable listen(final EventListener<DocumentSnapshot> listener) {
        return firestore.client().listen(path, data -> {
            // The error argument is always null here, while Firestore passes an exception when a
            // listen fails.
            listener.onEvent(snapshot(data), null);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private DocumentSnapshot snapshot(Object data) {
        return new DocumentSnapshot(this, (Map<String, Object>) data);
    }
}
