/*
 * Stand-in for Firestore: a snapshot listener on a document (DocumentKey) or a query
 * (CollectionQuery), with the last state it was sent.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.common.base.Function;

final class Listener {
  final DocumentKey document;
  final CollectionQuery query;
  final Function<Object, Void> callback;
  Object last;
  boolean heard;
  volatile boolean active;

  Listener(DocumentKey document, CollectionQuery query, Function<Object, Void> callback) {
    this.document = document;
    this.query = query;
    this.callback = callback;
  }
}
