/*
 * Wraps a Client in a Runnable that calls Client.notifyListeners on it when run.
 */
package com.google.firebase.firestore.obfuscated;

final class NotifyJob implements Runnable {
  private final Client owner;

  private NotifyJob(Client owner) {
    this.owner = owner;
  }

  public static Runnable create(Client owner) {
    return new NotifyJob(owner);
  }

  @Override
  public final void run() {
    Client.notifyListeners(owner);
  }
}
