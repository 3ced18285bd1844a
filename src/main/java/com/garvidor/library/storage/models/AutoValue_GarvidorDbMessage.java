/*
 * Turns a 27-field stored message into an Android Parcel and back. writeToParcel writes id, then
 * each optional field as an int flag followed by its value. The data map is handed to
 * MapParcelAdapter, and fileState is written as a raw int. CREATOR.createFromParcel reads the same
 * sequence by position and passes the values straight to the constructor, which forwards them to
 * $AutoValue_GarvidorDbMessage. A Parcel carries no field names, so the two methods stay correct
 * only while their orders match exactly.
 */
package com.garvidor.library.storage.models;

import app.net.MapParcelAdapter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Parcelable form of GarvidorDbMessage. writeToParcel and CREATOR must handle the 27 fields in the
 * constructor's order, id first and fileState last. Any change to one side must be mirrored in
 * the other.
 */
public final class AutoValue_GarvidorDbMessage extends $AutoValue_GarvidorDbMessage {

    /**
     * Writes and reads the data map. Its fromParcel must consume exactly what its toParcel wrote,
     * or every field after data is misread.
     */
    private static final MapParcelAdapter MAP_TO_BUNDLE_TYPE_ADAPTER = new MapParcelAdapter();

    /**
     * Android looks up a static field named exactly CREATOR to rebuild the object, so neither the
     * name nor the modifiers can change.
     */
    public static final Parcelable.Creator<AutoValue_GarvidorDbMessage> CREATOR = new Parcelable.Creator<AutoValue_GarvidorDbMessage>() {
        // Each read consumes exactly what the matching write produced. For example, a message with
        // uuid null and type "chat" starts the stream as: id string, int 1, then int 0 and "chat".
        // Reading the flag 1 yields null and moves straight to the type flag; if a flag were
        // missed, every later argument would shift by one value. The last argument unboxes its int
        // into an Integer, or gives null when the flag is 1.
        @Override
        public AutoValue_GarvidorDbMessage createFromParcel(
                Parcel in) {
            // Arguments are read in constructor order. id and serverSentTime are required and are
            // read directly. Every other field is preceded by an int flag: 0 means a value
            // follows, 1 means null and nothing follows.
            return new AutoValue_GarvidorDbMessage(
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? MAP_TO_BUNDLE_TYPE_ADAPTER.fromParcel(in) : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readString(),
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readString() : null,
                    in.readInt() == 0 ? in.readInt() : null);
        }
        // Needed by the Parcelable contract so that typed arrays of this class can be unparceled.
        @Override
        public AutoValue_GarvidorDbMessage[] newArray(int size) {
            return new AutoValue_GarvidorDbMessage[size];
        }
    };

    /**
     * The parameter order here is the parcel order that both writeToParcel and CREATOR follow.
     */
    public AutoValue_GarvidorDbMessage(
            final String id,
            final String uuid,
            final String type,
            final String sender,
            final String channel,
            final String originalMessageId,
            final String body,
            final Map<String, String> data,
            final String received,
            final String receivedAck,
            final String read,
            final String readId,
            final String readAck,
            final String serverSentTime,
            final String recipient,
            final String state,
            final String subject,
            final String created,
            final String previewText,
            final String fileName,
            final String fileLocalUri,
            final String fileRemoteUri,
            final String fileThumbnailUri,
            final String fileType,
            final String fileSize,
            final String fileHash,
            final Integer fileState) {
        // Every value is passed through unchanged; the null checks on id and serverSentTime live
        // in the superclass.
        super(
                id,
                uuid,
                type,
                sender,
                channel,
                originalMessageId,
                body,
                data,
                received,
                receivedAck,
                read,
                readId,
                readAck,
                serverSentTime,
                recipient,
                state,
                subject,
                created,
                previewText,
                fileName,
                fileLocalUri,
                fileRemoteUri,
                fileThumbnailUri,
                fileType,
                fileSize,
                fileHash,
                fileState);
    }

    /**
     * Always 0.
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * The flags argument is not used; every field is written the same way whatever the flags say.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id and serverSentTime get no flag because the constructor rejects null for both.
        dest.writeString(id());
        // Pattern for each optional field: uuid null writes only int 1, while uuid "u1" writes int
        // 0 and then "u1". The 1-for-null and 0-for-present values must match the == 0 tests in
        // CREATOR.
        if (uuid() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(uuid());
        }
        if (type() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(type());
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
        if (body() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(body());
        }
        // The map is written by the adapter only after flag 0. A null map writes only the flag, so
        // the adapter is never handed null.
        if (data() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            MAP_TO_BUNDLE_TYPE_ADAPTER.toParcel(data(), dest);
        }
        if (received() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(received());
        }
        if (receivedAck() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(receivedAck());
        }
        if (read() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(read());
        }
        if (readId() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(readId());
        }
        if (readAck() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(readAck());
        }
        // Written without a flag between readAck and recipient; this matches the plain readString
        // that is the fourteenth argument in CREATOR.
        dest.writeString(serverSentTime());
        if (recipient() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(recipient());
        }
        if (state() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(state());
        }
        if (subject() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(subject());
        }
        if (created() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(created());
        }
        if (previewText() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(previewText());
        }
        if (fileName() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileName());
        }
        if (fileLocalUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileLocalUri());
        }
        if (fileRemoteUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileRemoteUri());
        }
        if (fileThumbnailUri() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileThumbnailUri());
        }
        if (fileType() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileType());
        }
        // fileSize travels as a String, in line with its TEXT column.
        if (fileSize() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileSize());
        }
        if (fileHash() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeString(fileHash());
        }
        // Checking for null first matters, because writeInt unboxes the Integer and would fail on
        // null.
        if (fileState() == null) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
            dest.writeInt(fileState());
        }
    }
}
