package com.garvidor.library.messages;

import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.garvidor.library.storage.models.GarvidorDbMessage;

import java.util.Map;

import timber.log.Timber;

/**
 * The model of a message
 */
abstract public class GarvidorMessage implements Parcelable {

    /**
     * Read time, file and received time start as null so a message can be built without them.
     * create() then sets both times from the stored row.
     */
    public static Builder builder() {
        return new $$AutoValue_GarvidorMessage.Builder()
                .readTime(null)
                .file(null)
                .receivedTime(null);
    }

    /**
     * Creates the model for message using a storage model
     * @param message The message saved in the database
     * @return The model
     */
    public static GarvidorMessage create(final GarvidorDbMessage message) {
        // Each stored column is copied unchanged. The attachment is added separately below.
        final Builder builder = builder()
                .id(message.uuid())
                .subject(message.subject())
                .body(message.body())
                .data(message.data())
                .sender(message.sender())
                .channel(message.channel())
                .originalMessageId(message.originalMessageId())
                .receivedTime(message.received())
                .readTime(message.read())
                .sentTime(message.serverSentTime())
                .state(message.state())
                .previewText(message.previewText());
        // An attachment is detected by its file name alone. When the name is null, the other file
        // columns are ignored and file() stays null. When the name is present, fileSize must parse
        // as a long or create throws.
        if (message.fileName() != null) {
            builder.file(GarvidorFile.create(message));
        }
        return builder.build();
    }

    /**
     * The builder for GarvidorMessage
     */
    public static abstract class Builder {
        public abstract Builder id(final String uuid);

        public abstract Builder subject(final String subject);

        public abstract Builder body(final String body);

        public abstract Builder data(final Map<String, String> data);

        public abstract Builder sender(final String sender);

        public abstract Builder channel(final String channel);

        public abstract Builder originalMessageId(final String originalMessageId);

        public abstract Builder readTime(final String readTime);

        public abstract Builder sentTime(final String serverSentTime);

        public abstract Builder file(final GarvidorFile file);

        public abstract Builder receivedTime(final String received);

        public abstract Builder state(final String state);

        public abstract Builder previewText(final String previewText);

        public abstract GarvidorMessage build();

    }

    /**
     * The id of the message
     * @return the id
     */
    abstract public String id();

    /**
     * The subject of the message
     * @return the subject
     */
    @Nullable
    abstract public String subject();

    /**
     * The body of the message
     * @return the body
     */
    abstract public String body();

    /**
     * The key-value pairs map of the message
     * @return the key-value map
     */
    abstract public Map<String, String> data();

    /**
     * The sender of the message
     * @return the sender's id
     */
    @Nullable
    abstract public String sender();

    /**
     * The channel of the message
     * @return the channel's id
     */
    abstract public String channel();

    /**
     * The id of the original message.
     * @return the id
     */
    @Nullable
    abstract public String originalMessageId();

    /**
     * The received message time
     * @return the time
     */
    @Nullable
    abstract public String receivedTime();

    /**
     * The read message time
     * @return the time
     */
    @Nullable
    abstract public String readTime();

    /**
     * The sent message time
     * @return the time
     */
    @Nullable
    abstract public String sentTime();

    /**
     * @return the state of the message
     */
    abstract public String state();

    /**
     * @return the preview text of the message
     */
    @Nullable
    abstract public String previewText();

    /**
     * @return the attached file
     */
    @Nullable
    abstract public GarvidorFile file();

    /**
     *
     * @return true if it's an incoming message
     */
    public boolean isIn() {
        // A null state is logged and treated as not incoming instead of throwing.
        final String state = state();
        if (state == null) {
            Timber.w("Message %s has null state!", this.toString());
            return false;
        }

        // Only these four exact, case-sensitive states mark a message as incoming. Any other
        // value, including unknown ones, returns false.
        switch (state) {
            case "OPENED":
            case "RECEIVED":
            case "RECEIVED_CONFIRMED":
            case "OPENED_CONFIRMED":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns new Message instance with a new read time
     * @param readTime The read time
     * @return The new message
     */
    public abstract GarvidorMessage withReadTime(String readTime);

    /**
     * Returns new Message instance with the given attached file
     * @param file The file attached to the message
     * @return The new message
     */
    public abstract GarvidorMessage withFile(GarvidorFile file);

    /**
     * Returns new Message instance with a new received time
     * @param receivedTime The arrival time
     * @return The new message
     */
    public abstract GarvidorMessage withReceivedTime(String receivedTime);

    /**
     * Returns new Message instance with a new state
     * @param state The new state
     * @return The new message
     */
    public abstract GarvidorMessage withState(String state);
}
