/*
 * Stand-in for Firestore: one write - set, update or delete of the document at a path.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.Map;

final class Write {
  final int kind;
  final String path;
  final Map<String, Object> data;

  Write(int kind, String path, Map<String, Object> data) {
    this.kind = kind;
    this.path = path;
    this.data = data;
  }
}
