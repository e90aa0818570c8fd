/*
 * Packs a Client and a Listener into a Runnable that passes both to Client.removeListener when run.
 */
package com.google.firebase.firestore.obfuscated;

final class UnlistenJob implements Runnable {
  private final Client owner;
  private final Listener listener;

  private UnlistenJob(Client owner, Listener listener) {
    this.owner = owner;
    this.listener = listener;
  }

  public static Runnable create(Client owner, Listener listener) {
    return new UnlistenJob(owner, listener);
  }

  @Override
  public final void run() {
    Client.removeListener(owner, listener);
  }
}
