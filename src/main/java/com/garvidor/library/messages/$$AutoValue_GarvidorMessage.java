/*
 * Holds one message's 13 properties, including a string map and an optional GarvidorFile
 * attachment, as final fields with value semantics: accessors return the fields, and toString,
 * equals and hashCode each cover all 13. The nested Builder gathers values through chained
 * setters, and build passes them by position to the concrete AutoValue_GarvidorMessage once id is
 * known to be set. Equality of the nested values comes from the map's and the attachment's own
 * equals and hashCode.
 */
package com.garvidor.library.messages;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Immutable message model in which only id is required; every other property may be null. This
 * follows the null flags that AutoValue_GarvidorMessage writes to the parcel (id is the only
 * property written without one) and the null-state branch in GarvidorMessage.isIn(). Which
 * fields are required is fixed by the constructor checks, equals, hashCode and the Builder's
 * build together, so a change to one must be made in all of them.
 */
public abstract class $$AutoValue_GarvidorMessage extends GarvidorMessage {

    /**
     * The only property that can never be null in a built instance.
     */
    private final String id;
    private final String subject;
    private final String body;
    private final Map<String, String> data;
    private final String sender;
    private final String channel;
    private final String originalMessageId;
    private final String receivedTime;
    private final String readTime;
    private final String sentTime;
    private final String state;
    private final String previewText;
    /**
     * Held by reference and shared with any copy made by a wither other than withFile.
     */
    private final GarvidorFile file;

    /**
     * Arguments are in declaration order, and the Builder and every wither pass them positionally.
     * Reordering parameters of the same type would silently swap values rather than fail to
     * compile.
     */
    public $$AutoValue_GarvidorMessage(
            String id,
            @Nullable String subject,
            @Nullable String body,
            @Nullable Map<String, String> data,
            @Nullable String sender,
            @Nullable String channel,
            @Nullable String originalMessageId,
            @Nullable String receivedTime,
            @Nullable String readTime,
            @Nullable String sentTime,
            @Nullable String state,
            @Nullable String previewText,
            @Nullable GarvidorFile file) {
        // The constructor is the last guard: even a path that skips the Builder cannot create a
        // message without an id, and that is why equals and hashCode can call methods on id
        // without null checks.
        if (id == null) {
            throw new NullPointerException("Null id");
        }
        this.id = id;
        this.subject = subject;
        this.body = body;
        // The map reference is stored as passed, not copied.
        this.data = data;
        this.sender = sender;
        this.channel = channel;
        this.originalMessageId = originalMessageId;
        this.receivedTime = receivedTime;
        this.readTime = readTime;
        this.sentTime = sentTime;
        // state is a free-form String, and no value is checked.
        this.state = state;
        this.previewText = previewText;
        this.file = file;
    }

    /**
     * Each accessor returns its field without copying; apart from data, every returned value is an
     * immutable String or GarvidorFile.
     */
    @Override
    public String id() {
        return id;
    }

    @Override
    @Nullable
    public String subject() {
        return subject;
    }

    @Override
    @Nullable
    public String body() {
        return body;
    }

    @Override
    @Nullable
    public Map<String, String> data() {
        // Returns the same map object that was passed in, so if that map is mutable, changing it
        // afterwards changes the results of this message's equals and hashCode.
        return data;
    }

    @Override
    @Nullable
    public String sender() {
        return sender;
    }

    @Override
    @Nullable
    public String channel() {
        return channel;
    }

    @Override
    @Nullable
    public String originalMessageId() {
        return originalMessageId;
    }

    @Override
    @Nullable
    public String receivedTime() {
        return receivedTime;
    }

    @Override
    @Nullable
    public String readTime() {
        return readTime;
    }

    @Override
    @Nullable
    public String sentTime() {
        return sentTime;
    }

    @Override
    @Nullable
    public String state() {
        return state;
    }

    @Override
    @Nullable
    public String previewText() {
        return previewText;
    }

    @Override
    @Nullable
    public GarvidorFile file() {
        return file;
    }

    @Override
    public String toString() {
        // data and file are rendered through their own toString, and a null prints as "null".
        return "GarvidorMessage{"
                + "id=" + id + ", "
                + "subject=" + subject + ", "
                + "body=" + body + ", "
                + "data=" + data + ", "
                + "sender=" + sender + ", "
                + "channel=" + channel + ", "
                + "originalMessageId=" + originalMessageId + ", "
                + "receivedTime=" + receivedTime + ", "
                + "readTime=" + readTime + ", "
                + "sentTime=" + sentTime + ", "
                + "state=" + state + ", "
                + "previewText=" + previewText + ", "
                + "file=" + file
                + "}";
    }

    /**
     * Two messages are equal only when all 13 properties match. Optional properties treat two
     * nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        // The identity check skips all 13 comparisons when a message is compared with itself.
        if (o == this) {
            return true;
        }
        // As in the file model, any GarvidorMessage implementation qualifies, and the other side
        // is read through its accessors.
        if (o instanceof GarvidorMessage) {
            GarvidorMessage that = (GarvidorMessage) o;
            // id is dereferenced directly because the constructor forbids null; if the other
            // side's id() returns null, String.equals simply yields false.
            return this.id.equals(that.id())
                    && (this.subject == null ? that.subject() == null : this.subject.equals(that.subject()))
                    && (this.body == null ? that.body() == null : this.body.equals(that.body()))
                    && (this.data == null ? that.data() == null : this.data.equals(that.data()))
                    && (this.sender == null ? that.sender() == null : this.sender.equals(that.sender()))
                    && (this.channel == null ? that.channel() == null : this.channel.equals(that.channel()))
                    && (this.originalMessageId == null ? that.originalMessageId() == null : this.originalMessageId.equals(that.originalMessageId()))
                    && (this.receivedTime == null ? that.receivedTime() == null : this.receivedTime.equals(that.receivedTime()))
                    && (this.readTime == null ? that.readTime() == null : this.readTime.equals(that.readTime()))
                    && (this.sentTime == null ? that.sentTime() == null : this.sentTime.equals(that.sentTime()))
                    && (this.state == null ? that.state() == null : this.state.equals(that.state()))
                    && (this.previewText == null ? that.previewText() == null : this.previewText.equals(that.previewText()))
                    && (this.file == null ? that.file() == null : this.file.equals(that.file()));
        }
        // Anything that is not a GarvidorMessage, including null, is unequal.
        return false;
    }

    /**
     * Combines the same fields, in the same order, as equals. A null optional field contributes 0.
     */
    @Override
    public int hashCode() {
        // Same scheme as the file model: multiply by 1000003, XOR in the next field, and let int
        // overflow wrap.
        int h$ = 1;
        h$ *= 1000003;
        // No null guard is needed for id, for the same reason as in equals.
        h$ ^= id.hashCode();
        h$ *= 1000003;
        h$ ^= (subject == null) ? 0 : subject.hashCode();
        h$ *= 1000003;
        h$ ^= (body == null) ? 0 : body.hashCode();
        h$ *= 1000003;
        // Map.hashCode sums the entry hashes, so it agrees with Map.equals across map
        // implementations.
        h$ ^= (data == null) ? 0 : data.hashCode();
        h$ *= 1000003;
        h$ ^= (sender == null) ? 0 : sender.hashCode();
        h$ *= 1000003;
        h$ ^= (channel == null) ? 0 : channel.hashCode();
        h$ *= 1000003;
        h$ ^= (originalMessageId == null) ? 0 : originalMessageId.hashCode();
        h$ *= 1000003;
        h$ ^= (receivedTime == null) ? 0 : receivedTime.hashCode();
        h$ *= 1000003;
        h$ ^= (readTime == null) ? 0 : readTime.hashCode();
        h$ *= 1000003;
        h$ ^= (sentTime == null) ? 0 : sentTime.hashCode();
        h$ *= 1000003;
        h$ ^= (state == null) ? 0 : state.hashCode();
        h$ *= 1000003;
        h$ ^= (previewText == null) ? 0 : previewText.hashCode();
        h$ *= 1000003;
        // Pulls in the attachment's own nine-field hash, so two messages that differ only in their
        // attachment usually hash apart.
        h$ ^= (file == null) ? 0 : file.hashCode();
        return h$;
    }

    /**
     * Mutable builder. Setters overwrite earlier values and return this for chaining. Only id must
     * be set before build.
     */
    public static class Builder extends GarvidorMessage.Builder {
        private String id;
        private String subject;
        private String body;
        /**
         * Starts as null, so a message built without calling data has a null map, not an empty
         * one.
         */
        private Map<String, String> data;
        private String sender;
        private String channel;
        private String originalMessageId;
        private String receivedTime;
        private String readTime;
        private String sentTime;
        private String state;
        private String previewText;
        /**
         * A message built without an attachment keeps file null, and equals then requires the
         * other side's file to be null too.
         */
        private GarvidorFile file;

        @Override
        public GarvidorMessage.Builder id(String id) {
            // Rejecting null here reports the bad call where it happens; the check in build only
            // covers an id that was never set.
            if (id == null) {
                throw new NullPointerException("Null id");
            }
            this.id = id;
            return this;
        }

        @Override
        public GarvidorMessage.Builder subject(String subject) {
            this.subject = subject;
            return this;
        }

        @Override
        public GarvidorMessage.Builder body(String body) {
            this.body = body;
            return this;
        }

        @Override
        public GarvidorMessage.Builder data(Map<String, String> data) {
            // Stores the caller's map reference, so the built message shares that map.
            this.data = data;
            return this;
        }

        @Override
        public GarvidorMessage.Builder sender(String sender) {
            this.sender = sender;
            return this;
        }

        @Override
        public GarvidorMessage.Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        @Override
        public GarvidorMessage.Builder originalMessageId(String originalMessageId) {
            this.originalMessageId = originalMessageId;
            return this;
        }

        /**
         * The setters are not in field order, and this has no effect, because build passes the
         * fields in declaration order.
         */
        @Override
        public GarvidorMessage.Builder readTime(String readTime) {
            this.readTime = readTime;
            return this;
        }

        @Override
        public GarvidorMessage.Builder sentTime(String sentTime) {
            this.sentTime = sentTime;
            return this;
        }

        @Override
        public GarvidorMessage.Builder file(GarvidorFile file) {
            this.file = file;
            return this;
        }

        @Override
        public GarvidorMessage.Builder receivedTime(String receivedTime) {
            this.receivedTime = receivedTime;
            return this;
        }

        @Override
        public GarvidorMessage.Builder state(String state) {
            this.state = state;
            return this;
        }

        @Override
        public GarvidorMessage.Builder previewText(String previewText) {
            this.previewText = previewText;
            return this;
        }

        @Override
        public GarvidorMessage build() {
            // Every missing required property is appended with a leading space, so one exception
            // names all of them.
            String missing = "";
            // Example: new Builder().subject("hi").build() throws "Missing required properties:
            // id".
            if (this.id == null) {
                missing += " id";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Each argument lines up by position with the constructor; since id is already known
            // to be non-null, the constructor's own null check cannot fire from this path.
            return new AutoValue_GarvidorMessage(
                    this.id,
                    this.subject,
                    this.body,
                    this.data,
                    this.sender,
                    this.channel,
                    this.originalMessageId,
                    this.receivedTime,
                    this.readTime,
                    this.sentTime,
                    this.state,
                    this.previewText,
                    this.file);
        }
    }

}
