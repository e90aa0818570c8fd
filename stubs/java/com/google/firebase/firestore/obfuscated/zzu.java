/*
 * Wraps a zzm in a Runnable that calls zzm.access$5400 on it when run.
 */
package com.google.firebase.firestore.obfuscated;

final class zzu implements Runnable {
  private final zzm zza;

  private zzu(zzm owner) {
    this.zza = owner;
  }

  public static Runnable zza(zzm owner) {
    return new zzu(owner);
  }

  @Override
  public final void run() {
    zzm.access$5400(zza);
  }
}
