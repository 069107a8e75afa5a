/*
 * Rebuilds a zzac from a safe-parcel by reading tagged fields until the object's end position.
 * Fields may come in any order, absent ones keep their defaults, and ids other than 1 to 4 are
 * skipped.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzad implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // Reads the object header and returns the absolute position where this object's fields stop.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    // Defaults for fields the parcel does not carry: null string, zero floats and zero int.
    String stringValue = null;
    float firstFloat = 0.0f;
    float secondFloat = 0.0f;
    int intValue = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          stringValue = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          firstFloat = SafeParcelReader.readFloat(parcel, header);
          break;
        case 3:
          intValue = SafeParcelReader.readInt(parcel, header);
          break;
        case 4:
          secondFloat = SafeParcelReader.readFloat(parcel, header);
          break;
        default:
          // Passes over the field's whole payload using its encoded size, so the next header is
          // read at the right position.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }

    // Throws if reading ran past the end position.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new zzac(stringValue, firstFloat, intValue, secondFloat);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzac[size];
  }
}
