/*
 * Packs a zzm, a TaskCompletionSource, an Android Context and a boolean into a Runnable that
 * forwards all four, in that order, to zzm.access$5300 when run.
 */
package com.google.firebase.firestore.obfuscated;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;

final class zzt implements Runnable {
  private final zzm zza;
  private final TaskCompletionSource zzb;
  private final Context zzc;
  private final boolean zzd;

  private zzt(zzm owner, TaskCompletionSource source, Context context, boolean z) {
    this.zza = owner;
    this.zzb = source;
    // The Context stays referenced for as long as this Runnable is reachable.
    this.zzc = context;
    this.zzd = z;
  }

  public static Runnable zza(zzm owner, TaskCompletionSource source, Context context, boolean z) {
    return new zzt(owner, source, context, z);
  }

  @Override
  public final void run() {
    zzm.access$5300(zza, zzb, zzc, zzd);
  }
}
