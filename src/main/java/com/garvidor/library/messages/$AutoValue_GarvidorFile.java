/*
 * Forwards all nine values unchanged to the base class and adds four withers, for remoteUri, type,
 * localUri and state. Each wither reads the current values through accessors, because the base
 * class keeps its fields private, and swaps in its one argument at that property's position.
 */
package com.garvidor.library.messages;

/**
 * Adds the with-methods. Each builds a new AutoValue_GarvidorFile with one property replaced; the
 * existing instance is never changed, so callers must keep the returned value.
 */
public abstract class $AutoValue_GarvidorFile extends $$AutoValue_GarvidorFile {

    public $AutoValue_GarvidorFile(
            String messageId,
            long size,
            String hash,
            String filename,
            String type,
            String localUri,
            String remoteUri,
            String thumbnailUri,
            int state) {
        // Pure pass-through in the same positional order; swapping two String arguments here would
        // still compile.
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
    public final GarvidorFile withRemoteUri(String remoteUri) {
        // No checks run: a null remoteUri is accepted, and size and state, being primitives, are
        // always present.
        return new AutoValue_GarvidorFile(
                this.messageId(),
                this.size(),
                this.hash(),
                this.filename(),
                this.type(),
                this.localUri(),
                remoteUri,
                this.thumbnailUri(),
                this.state());
    }

    @Override
    public final GarvidorFile withType(String type) {
        // Argument five is the new type, and the other eight come from this instance.
        return new AutoValue_GarvidorFile(
                this.messageId(),
                this.size(),
                this.hash(),
                this.filename(),
                type,
                this.localUri(),
                this.remoteUri(),
                this.thumbnailUri(),
                this.state());
    }

    @Override
    public final GarvidorFile withLocalUri(String localUri) {
        return new AutoValue_GarvidorFile(
                this.messageId(),
                this.size(),
                this.hash(),
                this.filename(),
                this.type(),
                localUri,
                this.remoteUri(),
                this.thumbnailUri(),
                this.state());
    }

    /**
     * Example: on a file with state 0, withState(2) returns a copy with state 2, while the
     * original still reports 0.
     */
    @Override
    public final GarvidorFile withState(int state) {
        return new AutoValue_GarvidorFile(
                this.messageId(),
                this.size(),
                this.hash(),
                this.filename(),
                this.type(),
                this.localUri(),
                this.remoteUri(),
                this.thumbnailUri(),
                state);
    }

}
