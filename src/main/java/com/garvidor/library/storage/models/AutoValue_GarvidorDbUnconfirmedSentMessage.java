/*
 * Makes the unconfirmed-sent record Parcelable by writing stanzaId and then messageUUID as two
 * strings. CREATOR reads them back in that same order.
 */
package com.garvidor.library.storage.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class AutoValue_GarvidorDbUnconfirmedSentMessage extends $AutoValue_GarvidorDbUnconfirmedSentMessage {
    public static final Parcelable.Creator<AutoValue_GarvidorDbUnconfirmedSentMessage> CREATOR =
        new Parcelable.Creator<AutoValue_GarvidorDbUnconfirmedSentMessage>() {
          @Override
          public AutoValue_GarvidorDbUnconfirmedSentMessage createFromParcel(Parcel in) {
            // No null flags are needed because both ids are never null when written. If a parcel
            // did yield null, the superclass constructor would throw NullPointerException.
            return new AutoValue_GarvidorDbUnconfirmedSentMessage(
                in.readString(),
                in.readString());
          }
          @Override
          public AutoValue_GarvidorDbUnconfirmedSentMessage[] newArray(int size) {
            return new AutoValue_GarvidorDbUnconfirmedSentMessage[size];
          }
        };

    public AutoValue_GarvidorDbUnconfirmedSentMessage(
        String stanzaId,
        String messageUUID) {
      super(stanzaId, messageUUID);
    }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match createFromParcel. Both values are strings, so swapping these writes
    // would silently swap the ids on reading.
    dest.writeString(stanzaId());
    dest.writeString(messageUUID());
  }
}
