/*
 * Lets Android carry a GarvidorFile value inside a Parcel, for example in an Intent extra or a
 * Bundle. writeToParcel writes each nullable String behind an int marker and writes the two
 * primitives bare. CREATOR reads the same sequence back and passes the nine values, in position,
 * to the constructor, which hands them on unchanged to the superclass.
 */
package com.garvidor.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable form of GarvidorFile. writeToParcel and CREATOR must handle the fields in the same
 * order, messageId first and state last. Any change to one side must be mirrored in the other.
 */
public final class AutoValue_GarvidorFile extends $AutoValue_GarvidorFile {

    /**
     * Android finds this field by its name CREATOR when it unparcels the class, so it must stay
     * public, static and non-null.
     */
    public static final Parcelable.Creator<AutoValue_GarvidorFile> CREATOR = new Parcelable.Creator<AutoValue_GarvidorFile>() {
        @Override
        public AutoValue_GarvidorFile createFromParcel(
                Parcel in) {
            // Arguments are read in constructor order. Each String is preceded by an int flag:
            // 0 means a value follows, 1 means null and nothing follows. size and state are
            // primitives and are read directly.
            return new AutoValue_GarvidorFile(
                    in.readInt() == 0 ? in.readString() : null,
                    in.readLong(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt());
        }
        @Override
        public AutoValue_GarvidorFile[] newArray(int size) {
            // Returns an array of nulls of the requested size, which Parcel fills when it reads
            // typed arrays of this class.
            return new AutoValue_GarvidorFile[size];
        }
    };

    /**
     * CREATOR passes its read values by position, so reordering these parameters silently swaps
     * fields unless createFromParcel is changed to match.
     */
    public AutoValue_GarvidorFile(
            final String messageId,
            final long size,
            final String hash,
            final String filename,
            final String type,
            final String localUri,
            final String remoteUri,
            final String thumbnailUri,
            final int state) {
        super(
                messageId,
                size,
                hash,
                filename,
                type,
                localUri,
                remoteUri,
                thumbnailUri,
                state);
    }

    @Override
    public int describeContents() {
        // Zero, because writeToParcel writes no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null messageId writes only the int 1. A value such as "m1" writes 0 and then "m1". The
        // reader checks for 0 to decide whether a readString follows.
        if (messageId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(messageId());
        }
        // A long cannot be null, so it gets no marker. This matches the readLong that CREATOR does
        // second.
        dest.writeLong(size());
        if (hash() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(hash());
        }
        if (filename() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(filename());
        }
        if (type() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(type());
        }
        if (localUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(localUri());
        }
        if (remoteUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(remoteUri());
        }
        if (thumbnailUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(thumbnailUri());
        }
        // The int state needs no marker and is read by CREATOR's final readInt.
        dest.writeInt(state());
    }
}
