/*
 * Converts a message to and from an Android Parcel. writeToParcel writes id as a plain string,
 * then each later field behind an int flag (1 when null, 0 when present) with the value written
 * only for 0. The data map goes through the shared MapParcelAdapter, and the file goes through
 * writeParcelable. CREATOR reads the same sequence back, turning each flag into either a read
 * value or null, and passes the thirteen values to the constructor, which hands them unchanged to
 * the superclass.
 */
package com.garvidor.library.messages;

import app.net.MapParcelAdapter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Parcelable form of GarvidorMessage. writeToParcel and CREATOR must handle the fields in the same
 * order, id first and file last. Any change to one side must be mirrored in the other.
 */
public final class AutoValue_GarvidorMessage extends $AutoValue_GarvidorMessage {
    
    /**
     * One static adapter serves both directions: toParcel when writing and fromParcel when
     * reading, so the map's layout in the parcel is whatever that adapter defines.
     */
    private static final MapParcelAdapter MAP_TO_BUNDLE_TYPE_ADAPTER = new MapParcelAdapter();
    
    public static final Parcelable.Creator<AutoValue_GarvidorMessage> CREATOR = new Parcelable.Creator<AutoValue_GarvidorMessage>() {
        @Override
        public AutoValue_GarvidorMessage createFromParcel(
                Parcel in) {
            // Java evaluates arguments left to right, so each flag read is followed at once by its
            // value read, and the constructor's parameter order fixes the read order. Example:
            // with a null subject and body "hi", the parcel holds 1, 0, "hi". The reader sees 1,
            // yields null without reading a string, then sees 0 and reads "hi". A reader that
            // skipped a flag would shift every later field.
            return new AutoValue_GarvidorMessage(
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? MAP_TO_BUNDLE_TYPE_ADAPTER.fromParcel(
                            in) : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    (GarvidorFile) in.readParcelable(GarvidorMessage.class.getClassLoader()));
        }
        @Override
        public AutoValue_GarvidorMessage[] newArray(int size) {
            return new AutoValue_GarvidorMessage[size];
        }
    };
    
    /**
     * The parameter order must match both the argument order in CREATOR and the write order in
     * writeToParcel, because all three rely on position.
     */
    public AutoValue_GarvidorMessage(
            final String id,
            final String subject,
            final String body,
            final Map<String, String> data,
            final String sender,
            final String channel,
            final String originalMessageId,
            final String receivedTime,
            final String readTime,
            final String sentTime,
            final String state,
            final String previewText,
            final GarvidorFile file) {
        super(
                id,
                subject,
                body,
                data,
                sender,
                channel,
                originalMessageId,
                receivedTime,
                readTime,
                sentTime,
                state,
                previewText,
                file);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors; the fields are only strings, a map and
        // a nested Parcelable.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id gets no presence flag, so a null id is carried only by writeString and readString
        // themselves.
        dest.writeString(id());
        // Flag convention for every nullable field: 1 means absent and nothing follows; 0 means a
        // value follows.
        if (subject() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(subject());
        }
        if (body() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(body());
        }
        // The map is delegated to the adapter only after flag 0, so the adapter is never asked to
        // write a null map.
        if (data() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            MAP_TO_BUNDLE_TYPE_ADAPTER.toParcel(data(), dest);
        }
        if (sender() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(sender());
        }
        if (channel() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(channel());
        }
        if (originalMessageId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(originalMessageId());
        }
        if (receivedTime() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(receivedTime());
        }
        if (readTime() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(readTime());
        }
        if (sentTime() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(sentTime());
        }
        if (state() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(state());
        }
        if (previewText() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(previewText());
        }
        // writeParcelable records null or the class itself, so file needs no flag. CREATOR reads
        // it back with GarvidorMessage's class loader.
        dest.writeParcelable(file(), flags);
    }
}
