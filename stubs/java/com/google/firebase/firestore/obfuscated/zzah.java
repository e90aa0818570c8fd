/*
 * Stand-in for Firestore: a snapshot listener on a document (zzdl) or a query (zzag), with the
 * last state it was sent.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.common.base.Function;

final class zzah {
  final zzdl document;
  final zzag query;
  final Function<Object, Void> callback;
  Object last;
  boolean heard;
  volatile boolean active;

  zzah(zzdl document, zzag query, Function<Object, Void> callback) {
    this.document = document;
    this.query = query;
    this.callback = callback;
  }
}
