/*
 * Packs a zzm and a zzdl into a Callable whose call() returns the result of zzm.access$5800 on
 * them, passing any exception through.
 */
package com.google.firebase.firestore.obfuscated;

import java.util.concurrent.Callable;

final class zzy implements Callable {
  private final zzm zza;
  private final zzdl zzb;

  private zzy(zzm owner, zzdl data) {
    this.zza = owner;
    this.zzb = data;
  }

  public static Callable zza(zzm owner, zzdl data) {
    return new zzy(owner, data);
  }

  @Override
  public final Object call() throws Exception {
    return zzm.access$5800(zza, zzb);
  }
}
