/*
 * Models an outgoing chat message as value fields plus a lazily built Smack Message stanza.
 * withAttachment and withAttachmentRemoteUrl rebuild through toBuilder and copy the stanza id onto
 * the new instance. get() builds the stanza once, addressed from the sender to a fixed server JID.
 * It requests a delivery receipt and adds reply, channel and attachment extensions when their
 * fields are present. Later calls return the cached stanza.
 */
package com.garvidor.library.xmpp.models;

import android.net.Uri;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.Channel;
import com.garvidor.common.smack.extensions.ReplyTo;
import com.garvidor.library.util.Strings;
import com.google.common.base.Optional;

import java.net.URI;
import java.util.UUID;

import javax.annotation.CheckReturnValue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import timber.log.Timber;

public abstract class OutgoingMessage {

    /**
     * Presets hasAttachment to false, so a text-only message needs only setSender and setBody
     * before build.
     */
    public static Builder builder() {
        return new AutoValue_OutgoingMessage.Builder()
                .setHasAttachment(false);
    }

    /**
     * Parsed once when the class loads. If parsing throws, the error is logged, the field stays
     * null, and get() passes that null to the stanza's to().
     */
    private static Jid GARVIDOR = null;
    static {
        try {
            GARVIDOR = JidCreate.fullFrom("incoming@xmpp.messaging.example/Server");
        } catch (XmppStringprepException e) {
            Timber.e(e, Strings.nullToEmpty(e.getMessage()));
        }
    }

    /**
     * These fields sit outside the value fields, so equals, hashCode and toBuilder ignore them.
     * The with-methods copy stanzaId but not the cached Message, so a copy builds its own stanza
     * with the same id.
     */
    private String stanzaId;
    private Message message;

    public abstract Jid sender();

    public abstract String body();

    public abstract Optional<String> originalMessageId();

    public abstract Optional<String> channel();

    public abstract Boolean hasAttachment();

    public abstract Optional<String> fileName();

    public abstract Optional<String> fileType();

    public abstract Optional<Uri> fileLocalUri();

    public abstract Optional<Uri> fileRemoteUri();

    public abstract Optional<String> fileHash();

    public abstract Optional<Long> fileSize();

    public abstract Builder toBuilder();

    /**
     * The remote Uri is optional here because setFileRemoteUri would throw on null. When it is
     * null, any remote Uri already on this message is kept, since toBuilder copied it. The other
     * file arguments must be non-null, or Optional.of throws.
     */
    public OutgoingMessage withAttachment(String fileName, String fileType, Uri uriLocal, Uri uriRemote, String fileHash, Long fileSize) {
        Builder builder = this.toBuilder()
                .setHasAttachment(true)
                .setFileName(fileName)
                .setFileType(fileType)
                .setFileLocalUri(uriLocal)
                .setFileHash(fileHash)
                .setFileSize(fileSize);

        if (uriRemote != null)
            builder.setFileRemoteUri(uriRemote);

        OutgoingMessage message = builder.build();
        message.stanzaId = stanzaId;

        return message;
    }

    /**
     * Replaces only the remote Uri and keeps the other fields and the stanza id. A null url throws
     * from Optional.of.
     */
    public OutgoingMessage withAttachmentRemoteUrl(Uri url) {
        OutgoingMessage message = this.toBuilder()
                .setFileRemoteUri(url)
                .build();
        message.stanzaId = stanzaId;

        return message;
    }

    /**
     * The first call fixes the stanza id, generating a random UUID if none was copied in, and
     * caches the result. Calling get() before a with-method makes the copy reuse that id.
     */
    public Message get() {
        if (this.message != null)
            return this.message;

        if (stanzaId == null)
            stanzaId = UUID.randomUUID().toString();

        this.message = StanzaBuilder.buildMessage(stanzaId)
                .from(sender())
                .to(GARVIDOR)
                .setBody(body())
                .build();

        DeliveryReceiptRequest.addTo(this.message);

        if (originalMessageId().isPresent())
            message.addExtension(new ReplyTo(originalMessageId().get()));

        if (channel().isPresent())
            message.addExtension(new Channel(channel().get()));

        // Both conditions are checked because builder() starts with hasAttachment false and no
        // fileSize. The extension appears only after withAttachment or explicit setters have
        // supplied both.
        if (hasAttachment() && fileSize().isPresent())
            message.addExtension(new Attachment(
                    fileName().orNull(),
                    fileType().orNull(),
                    URI.create(String.valueOf(fileRemoteUri().orNull())),
                    fileHash().orNull(),
                    fileSize().get()
            ));

        return this.message;
    }


    public static abstract class Builder {
        @CheckReturnValue
        public abstract Builder setSender(Jid sender);

        @CheckReturnValue
        public abstract Builder setBody(String body);

        @CheckReturnValue
        public abstract Builder setOriginalMessageId(String originalMessageId);

        @CheckReturnValue
        public abstract Builder setChannel(String channel);

        @CheckReturnValue
        public abstract Builder setHasAttachment(Boolean hasAttachment);

        @CheckReturnValue
        public abstract Builder setFileName(String fileName);

        @CheckReturnValue
        public abstract Builder setFileType(String fileType);

        @CheckReturnValue
        public abstract Builder setFileLocalUri(Uri fileLocalUri);

        @CheckReturnValue
        public abstract Builder setFileRemoteUri(Uri fileRemoteUri);

        @CheckReturnValue
        public abstract Builder setFileHash(String fileHash);

        @CheckReturnValue
        public abstract Builder setFileSize(Long fileSize);

        /**
         * Throws IllegalStateException when sender, body or hasAttachment has not been set.
         */
        public abstract OutgoingMessage build();
    }

}
