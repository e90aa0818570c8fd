/*
 * Packs a Client and a CollectionQuery into a Callable whose call() returns Client.runQuery
 * applied to them.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.concurrent.Callable;

final class QueryCall implements Callable {
  private final Client owner;
  private final CollectionQuery query;

  private QueryCall(Client owner, CollectionQuery query) {
    this.owner = owner;
    this.query = query;
  }

  public static Callable create(Client owner, CollectionQuery query) {
    return new QueryCall(owner, query);
  }

  @Override
  public final Object call() throws Exception {
    // Any exception thrown here passes out of call() unchanged.
    return Client.runQuery(owner, query);
  }
}
