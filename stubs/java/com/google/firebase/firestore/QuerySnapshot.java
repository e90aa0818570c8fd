// Stand-in for Firestore: the documents a query found, in its order.
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * Firestore's QuerySnapshot also has isEmpty(); this one does not.
 */
public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
