package com.garvidor.library.messages;

import android.os.Parcelable;

import com.garvidor.library.storage.models.GarvidorDbMessage;

/**
 * Model for attached file
 */
public abstract class GarvidorFile implements Parcelable {
    
    /**
     * New builders start with state 0, so callers need not set a state before build().
     */
    public static Builder builder() {
        return new $$AutoValue_GarvidorFile.Builder()
                .state(0);
    }
    
    /**
     * Creates the model for file using a storage model
     * @param message The message containing the file saved in the database
     * @return The model
     */
    public static GarvidorFile create(final GarvidorDbMessage message) {
        // Long.parseLong throws NumberFormatException if the stored fileSize is null or not a
        // decimal number. For example, "2048" gives 2048, while "2 KB" throws.
        return builder()
            .localUri(message.fileLocalUri())
            .remoteUri(message.fileRemoteUri())
            .messageId(message.uuid())
            .type(message.fileType())
            .size(Long.parseLong(message.fileSize()))
            .hash(message.fileHash())
            .filename(message.fileName())
            .thumbnailUri(message.fileThumbnailUri())
            .state(message.fileState())
            .build();
    }
    
    /**
     * Builder for GarvidorFile
     */
    public static abstract class Builder {
        public abstract Builder messageId(final String messageId);
        public abstract Builder size(final long size);
        public abstract Builder hash(final String hash);
        public abstract Builder filename(final String filename);
        public abstract Builder type(final String type);
        public abstract Builder localUri(final String localUri);
        public abstract Builder remoteUri(final String remoteUri);
        public abstract Builder thumbnailUri(final String thumbnailUri);
        public abstract Builder state(final int state);
        
        public abstract GarvidorFile build();
    }

    public abstract String messageId();
    public abstract long size();
    public abstract String hash();
    public abstract String filename();
    public abstract String type();
    public abstract String localUri();
    public abstract String remoteUri();
    public abstract String thumbnailUri();
    public abstract int state();

    /**
     * Returns whether the attached file is an image
     * @return true if image file
     */
    public boolean isImage() {
        // Calling equals on the constant makes a null type return false. Both "image/jpg" and
        // "image/jpeg" count. Matching is exact and case-sensitive, so "image/PNG" and
        // "image/webp" do not count.
        final String type = type();
        return "image/png".equals(type) || "image/jpg".equals(type) || "image/jpeg".equals(type) || "image/gif".equals(type);
    }

    /**
     * Returns whether the attached file is a Pdf file
     * @return true if pdf file
     */
    public boolean isPdf() {
        final String type = type();
        // Only the exact, case-sensitive "application/pdf" matches, and a null type gives false.
        return type != null && type.equals("application/pdf");
    }

    /**
     * Returns whether the attached file is a TXT file
     * @return true if TXT file
     */
    public boolean isTxt() {
        final String type = type();
        return type != null && type.equals("text/plain");
    }

    /**
     * Returns new GarvidorFile instance with a new remote uri
     * @param remoteUri The new remoteUri string
     * @return The new instance
     */
    public abstract GarvidorFile withRemoteUri(String remoteUri);

    /**
     * Returns new GarvidorFile instance with a new type
     * @param type The new type string
     * @return The new instance
     */
    public abstract GarvidorFile withType(String type);

    /**
     * Returns new GarvidorFile instance with a new local uri
     * @param localUri The new localUri string
     * @return The new instance
     */
    public abstract GarvidorFile withLocalUri(String localUri);

    /**
     * Returns new GarvidorFile instance with a new state
     * @param state The new state
     * @return The new instance
     */
    public abstract GarvidorFile withState(int state);

}
