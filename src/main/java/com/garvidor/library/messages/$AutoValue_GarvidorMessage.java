/*
 * Forwards all 13 values to the base class, whose constructor rejects a null id, and adds four
 * withers, for readTime, file, receivedTime and state. Each builds a fresh
 * AutoValue_GarvidorMessage from the current accessors with one argument replaced, so the copy
 * shares this message's data map and, except for withFile, its attachment object.
 */
package com.garvidor.library.messages;

import java.util.Map;

/**
 * Adds the with-methods. Each builds a new AutoValue_GarvidorMessage with one property replaced;
 * the existing instance is never changed, so callers must keep the returned value.
 */
public abstract class $AutoValue_GarvidorMessage extends $$AutoValue_GarvidorMessage {

    public $AutoValue_GarvidorMessage(
            String id,
            String subject,
            String body,
            Map<String, String> data,
            String sender,
            String channel,
            String originalMessageId,
            String receivedTime,
            String readTime,
            String sentTime,
            String state,
            String previewText,
            GarvidorFile file) {
        // Passing the values through keeps the id check in one place, the base constructor.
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
    public final GarvidorMessage withReadTime(String readTime) {
        // id comes from this.id(), which is never null here, so the copy passes the id check.
        return new AutoValue_GarvidorMessage(
                this.id(),
                this.subject(),
                this.body(),
                this.data(),
                this.sender(),
                this.channel(),
                this.originalMessageId(),
                this.receivedTime(),
                readTime,
                this.sentTime(),
                this.state(),
                this.previewText(),
                this.file());
    }

    @Override
    public final GarvidorMessage withFile(GarvidorFile file) {
        // A null file is accepted and yields a copy with no attachment, while the data map
        // reference is carried over unchanged.
        return new AutoValue_GarvidorMessage(
                this.id(),
                this.subject(),
                this.body(),
                this.data(),
                this.sender(),
                this.channel(),
                this.originalMessageId(),
                this.receivedTime(),
                this.readTime(),
                this.sentTime(),
                this.state(),
                this.previewText(),
                file);
    }

    @Override
    public final GarvidorMessage withReceivedTime(String receivedTime) {
        // receivedTime goes in position eight and readTime stays ninth; both are Strings, so
        // exchanging them would still compile.
        return new AutoValue_GarvidorMessage(
                this.id(),
                this.subject(),
                this.body(),
                this.data(),
                this.sender(),
                this.channel(),
                this.originalMessageId(),
                receivedTime,
                this.readTime(),
                this.sentTime(),
                this.state(),
                this.previewText(),
                this.file());
    }

    @Override
    public final GarvidorMessage withState(String state) {
        // Example: withState("s1") on a message whose state is null returns a copy whose state is
        // "s1", and that copy is unequal to the original because equals compares state.
        return new AutoValue_GarvidorMessage(
                this.id(),
                this.subject(),
                this.body(),
                this.data(),
                this.sender(),
                this.channel(),
                this.originalMessageId(),
                this.receivedTime(),
                this.readTime(),
                this.sentTime(),
                state,
                this.previewText(),
                this.file());
    }

}
