/*
 * Wraps a zzm in a Runnable that calls zzm.access$5500 on it when run.
 */
package com.google.firebase.firestore.obfuscated;

final class zzv implements Runnable {
  private final zzm zza;

  private zzv(zzm owner) {
    this.zza = owner;
  }

  public static Runnable zza(zzm owner) {
    return new zzv(owner);
  }

  @Override
  public final void run() {
    zzm.access$5500(zza);
  }
}
