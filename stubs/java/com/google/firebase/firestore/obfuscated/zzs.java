/*
 * Packs a zzm and a zzf into a Runnable that passes both to zzm.access$5200 when run.
 */
package com.google.firebase.firestore.obfuscated;

final class zzs implements Runnable {
  private final zzm zza;
  private final zzf zzb;

  private zzs(zzm owner, zzf item) {
    this.zza = owner;
    this.zzb = item;
  }

  public static Runnable zza(zzm owner, zzf item) {
    return new zzs(owner, item);
  }

  @Override
  public final void run() {
    zzm.access$5200(zza, zzb);
  }
}
