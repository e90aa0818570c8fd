/*
 * Packs a zzm, a List and a TaskCompletionSource into a Runnable that hands all three to
 * zzm.access$6000 when run.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

final class zzp implements Runnable {
  private final zzm zza;
  private final List zzb;
  private final TaskCompletionSource zzc;

  private zzp(zzm owner, List list, TaskCompletionSource source) {
    this.zza = owner;
    // The list reference is stored as given, so changes made to it before run() executes are seen
    // there.
    this.zzb = list;
    this.zzc = source;
  }

  public static Runnable zza(zzm owner, List list, TaskCompletionSource source) {
    return new zzp(owner, list, source);
  }

  @Override
  public final void run() {
    zzm.access$6000(zza, zzb, zzc);
  }
}
