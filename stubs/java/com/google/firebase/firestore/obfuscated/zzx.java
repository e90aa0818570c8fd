/*
 * Packs a zzm and a zzah into a Runnable that passes both to zzm.access$5700 when run.
 */
package com.google.firebase.firestore.obfuscated;

final class zzx implements Runnable {
  private final zzm zza;
  private final zzah zzb;

  private zzx(zzm owner, zzah request) {
    this.zza = owner;
    this.zzb = request;
  }

  public static Runnable zza(zzm owner, zzah request) {
    return new zzx(owner, request);
  }

  @Override
  public final void run() {
    zzm.access$5700(zza, zzb);
  }
}
