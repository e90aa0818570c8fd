/*
 * Packs a Client and a Write into a Runnable that passes both to Client.apply when run.
 */
package com.google.firebase.firestore.obfuscated;

final class ApplyJob implements Runnable {
  private final Client owner;
  private final Write write;

  private ApplyJob(Client owner, Write write) {
    this.owner = owner;
    this.write = write;
  }

  public static Runnable create(Client owner, Write write) {
    return new ApplyJob(owner, write);
  }

  @Override
  public final void run() {
    Client.apply(owner, write);
  }
}
