package com.garvidor.library.storage.models;

import android.os.Parcelable;

import com.google.auto.value.AutoValue;

/**
 * Row of garvidor_usm that links a sent stanza id to the uuid of the stored message it belongs to.
 */
@AutoValue
public abstract class GarvidorDbUnconfirmedSentMessage implements Parcelable {
    public static final String TABLE_NAME = "garvidor_usm";
    public static final String COLUMN_STANZA_ID = "stanzaId";
    public static final String COLUMN_MESSAGE_UUID = "messageUUID";

    /**
     * Both identifiers must be supplied. There are no defaults here, unlike
     * GarvidorDbMessage.builder().
     */
    public static GarvidorDbUnconfirmedSentMessage create(String stanzaId, String messageUUID) {
        return builder()
                .stanzaId(stanzaId)
                .messageUUID(messageUUID)
                .build();
    }

    public static Builder builder() {
        return new $AutoValue_GarvidorDbUnconfirmedSentMessage.Builder();
    }

    public abstract String stanzaId();

    public abstract String messageUUID();

    @AutoValue.Builder
    public static abstract class Builder {

        public abstract Builder stanzaId(String stanzaId);

        public abstract Builder messageUUID(String messageUUID);

        public abstract GarvidorDbUnconfirmedSentMessage build();

    }
}
