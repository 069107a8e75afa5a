/*
 * Holds a registry plus public mutable fields. Without an argument it takes the default zzawl.zza.
 * With an argument it requires a non-null registry and otherwise throws NullPointerException.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

final class zzavr {
  public final zzawl zzd;
  public int zza;
  public long zzb;
  public Object zzc;
  public int zze;

  zzavr() {
    // Touches the static state of both classes before taking the default registry.
    int unusedRegistryValue = zzawl.zzb;
    int unusedProtoValue = zzavq.zza;
    this.zzd = zzawl.zza;
  }

  static String indexOutOfRangeMessage(int size, int index) {
    // 13 is the length of "Index:" plus ", Size:". For example, index 5 and size 3 give a capacity
    // of 15, exactly the length of "Index:5, Size:3".
    int capacity = String.valueOf(index).length() + 13 + String.valueOf(size).length();
    return new StringBuilder(capacity).append("Index:").append(index).append(", Size:").append(size).toString();
  }

  zzavr(zzawl extensionRegistry) {
    if (extensionRegistry != null) {
      this.zzd = extensionRegistry;
    } else {
      throw null;
    }
  }
}
