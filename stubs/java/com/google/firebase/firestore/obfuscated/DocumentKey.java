/*
 * Stand-in for Firestore: names the one document a read or a listener is about, by its path.
 */
package com.google.firebase.firestore.obfuscated;

final class DocumentKey {
  final String path;

  DocumentKey(String path) {
    this.path = path;
  }
}
