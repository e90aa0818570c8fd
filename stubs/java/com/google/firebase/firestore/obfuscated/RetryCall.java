/*
 * Packs a Client, a Guava Function and an int into a Callable whose call() returns
 * Client.runWithRetries on those three values.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.common.base.Function;

import java.util.concurrent.Callable;

final class RetryCall implements Callable {
  private final Client owner;
  private final Function function;
  private final int attempts;

  private RetryCall(Client owner, Function function, int attempts) {
    this.owner = owner;
    this.function = function;
    // The int is fixed when create is called and cannot change afterwards, since the field is final.
    this.attempts = attempts;
  }

  public static Callable create(Client owner, Function function, int attempts) {
    return new RetryCall(owner, function, attempts);
  }

  @Override
  public final Object call() throws Exception {
    return Client.runWithRetries(owner, function, attempts);
  }
}
