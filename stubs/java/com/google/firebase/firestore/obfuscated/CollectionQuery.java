/*
 * Stand-in for Firestore: a query on one collection - equality filters (field names and values,
 * alternating), an optional order field and direction, and a limit (0 for none).
 */
package com.google.firebase.firestore.obfuscated;

import java.util.List;

final class CollectionQuery {
  final String path;
  final List<Object> where;
  final String order;
  final boolean descending;
  final long limit;

  CollectionQuery(String path, List<Object> where, String order, boolean descending, long limit) {
    this.path = path;
    this.where = where;
    this.order = order;
    this.descending = descending;
    this.limit = limit;
  }
}
