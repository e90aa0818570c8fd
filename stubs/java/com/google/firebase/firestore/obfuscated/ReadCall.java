/*
 * Packs a Client and a DocumentKey into a Callable whose call() returns the result of
 * Client.readDocument on them, passing any exception through.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.concurrent.Callable;

final class ReadCall implements Callable {
  private final Client owner;
  private final DocumentKey document;

  private ReadCall(Client owner, DocumentKey document) {
    this.owner = owner;
    this.document = document;
  }

  public static Callable create(Client owner, DocumentKey document) {
    return new ReadCall(owner, document);
  }

  @Override
  public final Object call() throws Exception {
    return Client.readDocument(owner, document);
  }
}
