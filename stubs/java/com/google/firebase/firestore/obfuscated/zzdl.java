/*
 * Stand-in for Firestore: names the one document a read or a listener is about, by its path.
 */
package com.google.firebase.firestore.obfuscated;

final class zzdl {
  final String path;

  zzdl(String path) {
    this.path = path;
  }
}
