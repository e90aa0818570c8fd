/*
 * Packs a Client, a TaskCompletionSource, an Android Context and a boolean into a Runnable that
 * forwards all four, in that order, to Client.setUp when run.
 */
package com.google.firebase.firestore.obfuscated;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;

final class StartJob implements Runnable {
  private final Client owner;
  private final TaskCompletionSource source;
  private final Context context;
  private final boolean timestampsInSnapshots;

  private StartJob(Client owner, TaskCompletionSource source, Context context, boolean timestampsInSnapshots) {
    this.owner = owner;
    this.source = source;
    // The Context stays referenced for as long as this Runnable is reachable.
    this.context = context;
    this.timestampsInSnapshots = timestampsInSnapshots;
  }

  public static Runnable create(Client owner, TaskCompletionSource source, Context context, boolean timestampsInSnapshots) {
    return new StartJob(owner, source, context, timestampsInSnapshots);
  }

  @Override
  public final void run() {
    Client.setUp(owner, source, context, timestampsInSnapshots);
  }
}
