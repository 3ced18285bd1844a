/*
 * Holds one attachment's nine properties as final fields and gives them value semantics: accessors
 * return the fields, toString lists them all, and equals and hashCode cover the same nine. The
 * nested Builder gathers values through chained setters, and build passes them by position to the
 * concrete AutoValue_GarvidorFile after checking that both primitives were set.
 */
package com.garvidor.library.messages;

/**
 * Immutable attachment model. The String properties may be null: GarvidorFile.create copies the
 * stored file columns as they are, and an attachment can lack a local, remote or thumbnail URI.
 * size and state are primitives and must be set before build; GarvidorFile.builder() sets state
 * to 0.
 */
public abstract class $$AutoValue_GarvidorFile extends GarvidorFile {

    private final String messageId;
    /**
     * Stored as a primitive, so it can never be null here; a builder value that was never set is
     * caught in build instead.
     */
    private final long size;
    private final String hash;
    private final String filename;
    private final String type;
    private final String localUri;
    private final String remoteUri;
    private final String thumbnailUri;
    private final int state;

    /**
     * Arguments are in declaration order, and the Builder and every wither pass them positionally.
     */
    public $$AutoValue_GarvidorFile(
            String messageId,
            long size,
            String hash,
            String filename,
            String type,
            String localUri,
            String remoteUri,
            String thumbnailUri,
            int state) {
        this.messageId = messageId;
        this.size = size;
        this.hash = hash;
        this.filename = filename;
        this.type = type;
        this.localUri = localUri;
        this.remoteUri = remoteUri;
        this.thumbnailUri = thumbnailUri;
        this.state = state;
    }

    /**
     * Accessors return the stored values directly, and since these are immutable Strings or
     * primitives, no caller can change this object through them.
     */
    @Override
    public String messageId() {
        return messageId;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public String hash() {
        return hash;
    }

    @Override
    public String filename() {
        return filename;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String localUri() {
        return localUri;
    }

    @Override
    public String remoteUri() {
        return remoteUri;
    }

    @Override
    public String thumbnailUri() {
        return thumbnailUri;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public String toString() {
        // A null property prints as "null" through string concatenation, so toString does not
        // throw on missing URIs.
        return "GarvidorFile{"
                + "messageId=" + messageId + ", "
                + "size=" + size + ", "
                + "hash=" + hash + ", "
                + "filename=" + filename + ", "
                + "type=" + type + ", "
                + "localUri=" + localUri + ", "
                + "remoteUri=" + remoteUri + ", "
                + "thumbnailUri=" + thumbnailUri + ", "
                + "state=" + state
                + "}";
    }

    /**
     * Two files are equal only when all nine properties match. Null String properties compare
     * equal to each other.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The test is against GarvidorFile, not this class, and the other side is read through its
        // accessors, so any GarvidorFile implementation can compare equal to this one.
        if (o instanceof GarvidorFile) {
            GarvidorFile that = (GarvidorFile) o;
            return (this.messageId == null ? that.messageId() == null : this.messageId.equals(that.messageId()))
                    && this.size == that.size()
                    && (this.hash == null ? that.hash() == null : this.hash.equals(that.hash()))
                    && (this.filename == null ? that.filename() == null : this.filename.equals(that.filename()))
                    && (this.type == null ? that.type() == null : this.type.equals(that.type()))
                    && (this.localUri == null ? that.localUri() == null : this.localUri.equals(that.localUri()))
                    && (this.remoteUri == null ? that.remoteUri() == null : this.remoteUri.equals(that.remoteUri()))
                    && (this.thumbnailUri == null ? that.thumbnailUri() == null : this.thumbnailUri.equals(that.thumbnailUri()))
                    && this.state == that.state();
        }
        // null fails the instanceof test and ends here.
        return false;
    }

    /**
     * Combines the same fields, in the same order, as equals. A null String contributes 0.
     */
    @Override
    public int hashCode() {
        // Starting from 1, each step multiplies by 1000003 and XORs in the next field. Int
        // overflow wraps silently, and the result depends on the order of the fields.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (messageId == null) ? 0 : messageId.hashCode();
        h$ *= 1000003;
        // The long is folded to an int by XORing its high and low halves, as Long.hashCode does:
        // size 5 gives 5, while size 4294967296 (2^32) gives (1 ^ 4294967296) cast to int, which
        // is 1.
        h$ ^= (int) ((size >>> 32) ^ size);
        h$ *= 1000003;
        h$ ^= (hash == null) ? 0 : hash.hashCode();
        h$ *= 1000003;
        h$ ^= (filename == null) ? 0 : filename.hashCode();
        h$ *= 1000003;
        h$ ^= (type == null) ? 0 : type.hashCode();
        h$ *= 1000003;
        h$ ^= (localUri == null) ? 0 : localUri.hashCode();
        h$ *= 1000003;
        h$ ^= (remoteUri == null) ? 0 : remoteUri.hashCode();
        h$ *= 1000003;
        h$ ^= (thumbnailUri == null) ? 0 : thumbnailUri.hashCode();
        h$ *= 1000003;
        // state is XORed in as is, with no multiply after it.
        h$ ^= state;
        return h$;
    }

    /**
     * Mutable builder. Setters overwrite earlier values and return this for chaining. The
     * primitives are held boxed so that build can tell whether they were set.
     */
    public static class Builder extends GarvidorFile.Builder {
        /**
         * Each String property starts as null and stays null if its setter is never called, and
         * build allows that.
         */
        private String messageId;
        /**
         * Boxed by autoboxing in size(long); null until that setter runs.
         */
        private Long size;
        private String hash;
        private String filename;
        private String type;
        private String localUri;
        private String remoteUri;
        private String thumbnailUri;
        /**
         * null here means state(int) was never called, and build rejects that.
         */
        private Integer state;

        /**
         * messageId is not checked, so build accepts a builder where it was never set.
         */
        @Override
        public GarvidorFile.Builder messageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        @Override
        public GarvidorFile.Builder size(long size) {
            this.size = size;
            return this;
        }

        @Override
        public GarvidorFile.Builder hash(String hash) {
            this.hash = hash;
            return this;
        }

        @Override
        public GarvidorFile.Builder filename(String filename) {
            this.filename = filename;
            return this;
        }

        @Override
        public GarvidorFile.Builder type(String type) {
            this.type = type;
            return this;
        }

        @Override
        public GarvidorFile.Builder localUri(String localUri) {
            this.localUri = localUri;
            return this;
        }

        @Override
        public GarvidorFile.Builder remoteUri(String remoteUri) {
            this.remoteUri = remoteUri;
            return this;
        }

        @Override
        public GarvidorFile.Builder thumbnailUri(String thumbnailUri) {
            this.thumbnailUri = thumbnailUri;
            return this;
        }

        @Override
        public GarvidorFile.Builder state(int state) {
            this.state = state;
            return this;
        }

        @Override
        public GarvidorFile build() {
            // Every missing required property is appended with a leading space, so one exception
            // names all of them.
            String missing = "";
            // Example: with neither primitive set, build fails with "Missing required properties:
            // size state"; with only size set, the message is "Missing required properties:
            // state".
            if (this.size == null) {
                missing += " size";
            }
            if (this.state == null) {
                missing += " state";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The Long and Integer fields unbox here, which is why the checks above must come
            // first: a null would otherwise throw NullPointerException during unboxing instead of
            // the clearer IllegalStateException. String properties are passed on unchecked.
            return new AutoValue_GarvidorFile(
                    this.messageId,
                    this.size,
                    this.hash,
                    this.filename,
                    this.type,
                    this.localUri,
                    this.remoteUri,
                    this.thumbnailUri,
                    this.state);
        }
    }

}
