// Stand-in for Firestore: the documents of one collection, filtered by equality, ordered and limited.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    // Field names and values, alternating.
    private final List<Object> where;
    private final String order;
    private final boolean descending;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, List<Object> where, String order, boolean descending, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.where = where;
        this.order = order;
        this.descending = descending;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object> w = new ArrayList<>(where);
        w.add(field);
        w.add(value);
        return new Query(firestore, path, w, order, descending, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    // Documents without the field are left out.
    public Query orderBy(String field, Direction direction) {
        // A second orderBy replaces the first here, whereas Firestore keeps both and uses the
        // later one to break ties.
        return new Query(firestore, path, where, field, direction == Direction.DESCENDING, limit);
    }

    public Query limit(long count) {
        // A count of zero or less means no limit here, while Firestore rejects it as invalid.
        return new Query(firestore, path, where, order, descending, count);
    }

    public Task<QuerySnapshot> get() {
        // Completes at once from memory, unlike Firestore, whose query finishes later.
        return Tasks.forResult(snapshot(firestore.client().query(path, where, order, descending, limit)));
    }

    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        return firestore.client().listen(path, where, order, descending, limit, result -> {
            listener.onEvent(snapshot(result), null);
            return null;
        })::run;
    }

    // The client answers with paths and data, alternating.
    @SuppressWarnings("unchecked")
    private QuerySnapshot snapshot(Object result) {
        List<Object> found = (List<Object>) result;
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (int i = 0; i < found.size(); i += 2) {
            documents.add(new DocumentSnapshot(firestore.document((String) found.get(i)), (Map<String, Object>) found.get(i + 1)));
        }
        return new QuerySnapshot(documents);
    }
}
