/*
 * Stand-in for Firestore: one write - set, update or delete of the document at a path.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.Map;

final class zzf {
  final int kind;
  final String path;
  final Map<String, Object> data;

  zzf(int kind, String path, Map<String, Object> data) {
    this.kind = kind;
    this.path = path;
    this.data = data;
  }
}
