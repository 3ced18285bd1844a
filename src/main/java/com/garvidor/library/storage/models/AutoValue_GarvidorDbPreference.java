/*
 * Makes the preference record Parcelable. writeToParcel writes the key, then an int flag, then the
 * value only when it is present. CREATOR reads the same items back in the same order.
 */
package com.garvidor.library.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class AutoValue_GarvidorDbPreference extends $AutoValue_GarvidorDbPreference {
    public static final Parcelable.Creator<AutoValue_GarvidorDbPreference> CREATOR
        = new Parcelable.Creator<AutoValue_GarvidorDbPreference>() {
      @Override
      public AutoValue_GarvidorDbPreference createFromParcel(Parcel in) {
        // A flag of 0 means a value string follows; any other flag yields null without reading a
        // string. This read order must match writeToParcel exactly.
        return new AutoValue_GarvidorDbPreference(
            in.readString(),
            in.readInt() == 0 ? in.readString() : null);
      }
      @Override
      public AutoValue_GarvidorDbPreference[] newArray(int size) {
        return new AutoValue_GarvidorDbPreference[size];
      }
    };

    public AutoValue_GarvidorDbPreference(
        String key,
        String value) {
      super(key, value);
    }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(key());
    if (value() == null) {
      dest.writeInt(1);
    } else {
      dest.writeInt(0);

      dest.writeString(value());
    }
  }
}
