/*
 * Wraps a Client in a Runnable that calls Client.stopListeners on it when run.
 */
package com.google.firebase.firestore.obfuscated;

final class StopJob implements Runnable {
  private final Client owner;

  private StopJob(Client owner) {
    this.owner = owner;
  }

  public static Runnable create(Client owner) {
    return new StopJob(owner);
  }

  @Override
  public final void run() {
    Client.stopListeners(owner);
  }
}
