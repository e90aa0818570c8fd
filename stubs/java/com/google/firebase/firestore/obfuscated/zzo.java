/*
 * Packs a zzm and a zzag into a Callable whose call() returns zzm.access$5900 applied to them.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.concurrent.Callable;

final class zzo implements Callable {
  private final zzm zza;
  private final zzag zzb;

  private zzo(zzm owner, zzag argument) {
    this.zza = owner;
    this.zzb = argument;
  }

  public static Callable zza(zzm owner, zzag argument) {
    return new zzo(owner, argument);
  }

  @Override
  public final Object call() throws Exception {
    // Any exception thrown here passes out of call() unchanged.
    return zzm.access$5900(zza, zzb);
  }
}
