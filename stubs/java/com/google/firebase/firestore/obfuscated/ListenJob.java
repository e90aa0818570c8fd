/*
 * Packs a Client and a Listener into a Runnable that passes both to Client.addListener when run.
 */
package com.google.firebase.firestore.obfuscated;

final class ListenJob implements Runnable {
  private final Client owner;
  private final Listener listener;

  private ListenJob(Client owner, Listener listener) {
    this.owner = owner;
    this.listener = listener;
  }

  public static Runnable create(Client owner, Listener listener) {
    return new ListenJob(owner, listener);
  }

  @Override
  public final void run() {
    Client.addListener(owner, listener);
  }
}
