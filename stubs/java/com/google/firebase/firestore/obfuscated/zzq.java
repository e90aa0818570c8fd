/*
 * Packs a zzm, a Guava Function and an int into a Callable whose call() returns zzm.access$6100 on
 * those three values.
 */
package com.google.firebase.firestore.obfuscated;

import com.google.common.base.Function;

import java.util.concurrent.Callable;

final class zzq implements Callable {
  private final zzm zza;
  private final Function zzb;
  private final int zzc;

  private zzq(zzm owner, Function function, int value) {
    this.zza = owner;
    this.zzb = function;
    // The int is fixed when zza is called and cannot change afterwards, since the field is final.
    this.zzc = value;
  }

  public static Callable zza(zzm owner, Function function, int i) {
    return new zzq(owner, function, i);
  }

  @Override
  public final Object call() throws Exception {
    return zzm.access$6100(zza, zzb, zzc);
  }
}
