/*
 * Packs a Client, a List and a TaskCompletionSource into a Runnable that hands all three to
 * Client.commit when run.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

final class CommitJob implements Runnable {
  private final Client owner;
  private final List writes;
  private final TaskCompletionSource source;

  private CommitJob(Client owner, List writes, TaskCompletionSource source) {
    this.owner = owner;
    // The writes reference is stored as given, so changes made to it before run() executes are seen
    // there.
    this.writes = writes;
    this.source = source;
  }

  public static Runnable create(Client owner, List writes, TaskCompletionSource source) {
    return new CommitJob(owner, writes, source);
  }

  @Override
  public final void run() {
    Client.commit(owner, writes, source);
  }
}
