/*
 * Models one stored chat message row and turns Smack XMPP messages into such rows. The abstract
 * accessors and Builder describe an immutable value whose properties map onto the messages2
 * columns, and builder() seeds every new instance with a random local id and the "PLAIN" type.
 * Factory.createOutgoing converts a message the app is sending synchronously. createIncoming first
 * takes the current time from the TimeSource, reads the timestamp, reply, channel, optional data
 * and attachment extensions, and applies the optional global message transformation. It then
 * stores any embedded thumbnail through ProfileImageStore before emitting the row.
 */
package com.garvidor.library.storage.models;

import app.storage.ProfileImageStore;
import app.time.TimeSource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.AttachmentPreview;
import com.garvidor.common.smack.extensions.Channel;
import com.garvidor.common.smack.extensions.OptionalData;
import com.garvidor.common.smack.extensions.PreviewText;
import com.garvidor.common.smack.extensions.ReplyTo;
import com.garvidor.common.smack.extensions.Timestamp;
import com.garvidor.library.Garvidor;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.GarvidorMessageTransformation;
import com.garvidor.library.util.TimestampUtils;
import com.garvidor.library.xmpp.models.OutgoingMessage;
import com.google.auto.value.AutoValue;

import io.reactivex.Single;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.Message;

import timber.log.Timber;

@AutoValue
public abstract class GarvidorDbMessage implements Parcelable {

    /**
     * Table name of the current message layout; attachment metadata lives in the file* columns of
     * the same row rather than in a separate table.
     */
    public static final String TABLE_NAME = "messages2";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CHANNEL = "channel";
    public static final String COLUMN_ORIGINAL_MSG_ID = "originalMessageId";
    public static final String COLUMN_SENDER = "sender";
    public static final String COLUMN_RECIPIENT = "recipient";
    public static final String COLUMN_BODY = "body";
    public static final String COLUMN_DATA = "data";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_RECEIVED = "received";
    public static final String COLUMN_SERVER_SENT_TIME = "serverSentTime";
    public static final String COLUMN_RECEIVED_ACK = "receivedAck";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_READ_ACK = "readAck";
    public static final String COLUMN_READ_ID = "readId";

    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_PREVIEW_TEXT = "previewText";

    //fields for media
    public static final String COLUMN_FILE_LOCAL_URI = "fileLocalUri";
    public static final String COLUMN_FILE_REMOTE_URI = "fileRemoteUri";
    public static final String COLUMN_FILE_TYPE = "fileType";
    public static final String COLUMN_FILE_SIZE = "fileSize";
    public static final String COLUMN_FILE_HASH = "fileHash";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_FILE_STATE = "fileState";
    public static final String COLUMN_FILE_THUMBNAIL_URI = "fileThumbnailUri";

	/**
	 * Arguments are positional and all but data and fileState are Strings, so passing readId and
	 * readAck (or serverSentTime and recipient) in swapped order compiles and silently stores
	 * wrong values; the parameter order also differs from the order of the column constants. The
	 * given id and type replace the defaults that builder() sets.
	 */
	public static GarvidorDbMessage create(String id,
                                           String uuid,
                                           String type,
                                           String channel,
                                           String originalMessageId,
                                           String sender,
                                           String body,
                                           Map<String, String> data,
                                           String received,
                                           String receivedAck,
                                           String read,
                                           String readId,
                                           String readAck,
                                           String serverSentTime,
                                           String recipient,
                                           String state,
                                           String subject,
                                           String created,
                                           String previewText,
                                           String fileLocalUri,
                                           String fileRemoteUri,
                                           String fileType,
                                           String fileSize,
                                           String fileHash,
                                           String fileName,
                                           String fileThumbnailUri,
                                           Integer fileState) {
        return builder().id(id)
                .uuid(uuid)
                .type(type)
                .channel(channel)
                .originalMessageId(originalMessageId)
                .sender(sender)
                .body(body)
                .data(data)
                .received(received)
                .receivedAck(receivedAck)
                .read(read)
                .readId(readId)
                .readAck(readAck)
                .serverSentTime(serverSentTime)
                .recipient(recipient)
                .state(state)
                .subject(subject)
                .created(created)
                .previewText(previewText)
                .fileLocalUri(fileLocalUri)
                .fileRemoteUri(fileRemoteUri)
                .fileType(fileType)
                .fileSize(fileSize)
                .fileHash(fileHash)
                .fileName(fileName)
                .fileThumbnailUri(fileThumbnailUri)
                .fileState(fileState)
                .build();
	}

    /**
     * Each call draws a fresh random UUID for id and sets type to "PLAIN"; callers override either
     * by calling the setter again, as create does.
     */
    public static Builder builder() {
        return new $$AutoValue_GarvidorDbMessage.Builder()
                .id(UUID.randomUUID().toString())
                .type("PLAIN");
    }

	/**
	 * Local row key drawn by builder(); it is distinct from uuid, which both factory methods fill
	 * with the XMPP stanza id, and createIncoming uses it to name the saved thumbnail.
	 */
	public abstract String id();

    public abstract String uuid();

	public abstract String type();

	public abstract String channel();

	public abstract String originalMessageId();

	public abstract String sender();

	public abstract String body();

	/**
	 * Key/value pairs taken from the OptionalData extension when the stanza has one; left unset
	 * otherwise.
	 */
	public abstract Map<String, String> data();

    /**
     * Set by createIncoming to the ISO-8601 UTC local time at which the message was converted.
     */
    public abstract String received();

    public abstract String receivedAck();

    /**
     * createOutgoing fills this with the same timestamp as serverSentTime, so an outgoing message
     * starts out with a read time.
     */
    public abstract String read();

    public abstract String readId();

    public abstract String readAck();

	/**
	 * The factory methods write "SENT" for outgoing and "RECEIVED" for incoming messages.
	 */
	public abstract String state();

	/**
	 * For outgoing messages this is the local creation time; for incoming ones it comes from the
	 * Timestamp extension, falling back to the receive time.
	 */
	public abstract String serverSentTime();

	/**
	 * Outgoing rows keep the full recipient address string, incoming rows only the part before the
	 * first "@".
	 */
	public abstract String recipient();

	public abstract String subject();

	public abstract String created();

	public abstract String previewText();

    public abstract String fileLocalUri();

    public abstract String fileRemoteUri();

    public abstract String fileType();

    /**
     * Stored as text; the factories convert the numeric attachment size with String.valueOf, e.g.
     * 2048 becomes "2048".
     */
    public abstract String fileSize();

    public abstract String fileHash();

    public abstract String fileName();

    public abstract String fileThumbnailUri();

    /**
     * Both factories set 0 when the message carries an attachment and leave it unset otherwise.
     */
    public abstract Integer fileState();

    /**
     * The with* methods return a message whose single named property is replaced; createIncoming
     * uses withFileThumbnailUri to add the thumbnail URI after the row is built.
     */
    public abstract GarvidorDbMessage withReceived(String received);

    public abstract GarvidorDbMessage withReceivedAck(String receivedAck);

    public abstract GarvidorDbMessage withRead(String read);

    public abstract GarvidorDbMessage withReadId(String readId);

    public abstract GarvidorDbMessage withReadAck(String readAck);

    public abstract GarvidorDbMessage withState(String state);

    public abstract GarvidorDbMessage withFileLocalUri(String fileUri);

    public abstract GarvidorDbMessage withFileRemoteUri(String fileRemoteUri);

    public abstract GarvidorDbMessage withFileType(String fileType);

    public abstract GarvidorDbMessage withFileSize(String fileSize);

    public abstract GarvidorDbMessage withFileName(String fileName);

    public abstract GarvidorDbMessage withFileState(Integer fileState);

    public abstract GarvidorDbMessage withFileThumbnailUri(String fileThumbnailUri);

	@AutoValue.Builder
	public static abstract class Builder {

        public abstract Builder id(String id);

        public abstract Builder uuid(String uuid);

        public abstract Builder type(String type);

        public abstract Builder channel(String channel);

        public abstract Builder originalMessageId(String originalMessageId);

        public abstract Builder sender(String sender);

        public abstract Builder body(String body);

        public abstract Builder data(Map<String, String> data);

        public abstract Builder received(String received);

        public abstract Builder receivedAck(String receivedAck);

        public abstract Builder read(String read);

        public abstract Builder readId(String readId);

        public abstract Builder readAck(String readAck);

        public abstract Builder state(String state);

        public abstract Builder recipient(String recipient);

        public abstract Builder serverSentTime(String serverSentTime);

        public abstract Builder subject(String subject);

        public abstract Builder created(String created);

        public abstract Builder previewText(String previewText);

        public abstract Builder fileLocalUri(String fileUri);

        public abstract Builder fileRemoteUri(String fileRemoteUri);

        public abstract Builder fileType(String fileType);

        public abstract Builder fileSize(String fileSize);

        public abstract Builder fileHash(String fileHash);

        public abstract Builder fileName(String fileName);

        public abstract Builder fileThumbnailUri(String fileThumbnailUri);

        public abstract Builder fileState(Integer fileState);

		public abstract GarvidorDbMessage build();

    }

    /**
     * Singleton that owns the two collaborators needed for incoming messages; createOutgoing is
     * static and uses neither.
     */
    @Singleton
    public static class Factory {

        /**
         * Saves decoded attachment thumbnails and returns their URI.
         */
        private final ProfileImageStore attachmentManager;
        /**
         * Supplies the "now" used for the received time and as the fallback sent time of incoming
         * messages.
         */
        private final TimeSource timeProvider;

        @Inject
        public Factory(ProfileImageStore attachmentManager, TimeSource timeProvider) {
            this.attachmentManager = attachmentManager;
            this.timeProvider = timeProvider;
        }

        /**
         * Builds the row synchronously from the Smack stanza wrapped by OutgoingMessage: the
         * stanza id becomes uuid, the body doubles as preview text, state is "SENT", and the
         * sender and recipient addresses are kept whole. Attachment columns are filled only from
         * the OutgoingMessage optionals, not from stanza extensions.
         */
        public static GarvidorDbMessage createOutgoing(OutgoingMessage outgoingMessage) {
            Date now = new Date();
            // One ISO-8601 UTC string feeds both serverSentTime and read, so the two match
            // exactly.
            String isoCurrentTime = TimestampUtils.getISO8601UTCStringFromDate(now);

            Message smackMessage = outgoingMessage.get();

            GarvidorDbMessage.Builder builder = builder()
                    .uuid(smackMessage.getStanzaId())
                    .body(smackMessage.getBody())
                    .recipient(smackMessage.getTo().toString())
                    .serverSentTime(isoCurrentTime)
                    .read(isoCurrentTime)
                    .state("SENT")
                    .type("PLAIN")
                    .sender(smackMessage.getFrom().toString())
                    .previewText(smackMessage.getBody());

            // fileState is set to 0 as soon as the attachment flag is true, even if none of the
            // optional file fields are present; each absent field stays unset.
            if (outgoingMessage.hasAttachment()) {
                builder = builder.fileState(0);
                if (outgoingMessage.fileLocalUri().isPresent()) {
                    builder = builder.fileLocalUri(outgoingMessage.fileLocalUri().get().toString());
                }
                if (outgoingMessage.fileRemoteUri().isPresent()) {
                    builder = builder.fileRemoteUri(outgoingMessage.fileRemoteUri().get().toString());
                }
                if (outgoingMessage.fileName().isPresent()) {
                    builder = builder.fileName(outgoingMessage.fileName().get());
                }
                if (outgoingMessage.fileType().isPresent()) {
                    builder = builder.fileType(outgoingMessage.fileType().get());
                }
                if (outgoingMessage.fileHash().isPresent()) {
                    builder = builder.fileHash(outgoingMessage.fileHash().get());
                }
                if (outgoingMessage.fileSize().isPresent()) {
                    builder = builder.fileSize(String.valueOf(outgoingMessage.fileSize().get()));
                }
            }

            // Each extension reader below yields null when the stanza lacks that extension, and
            // the matching builder property is then left unset.
            OptionalData optionalData = OptionalData.from(smackMessage);
            if (optionalData != null) {
                builder.data(optionalData.getOptionalData());
            }

            ReplyTo replyTo = ReplyTo.from(smackMessage);
            if (replyTo != null) {
                builder.originalMessageId(replyTo.getOriginalMessageId());
            }

            Channel channel = Channel.from(smackMessage);
            if (channel != null) {
                builder.channel(channel.getChannel());
            }

            return builder.build();
        }

        /**
         * Returns the PreviewText extension's text, or an empty string when the stanza carries no
         * such extension; only createIncoming calls it.
         */
        private static String getPreviewText(Message smackMessage) {
            PreviewText previewText = PreviewText.from(smackMessage);
            if (previewText != null) {
                return previewText.getPreviewText();
            }
            return "";
        }

        /**
         * Emits one row per call. The map stage builds the row from the stanza using the time from
         * timeProvider, then the flatMap stage optionally stores the embedded thumbnail, so the
         * row's id is final before it names the thumbnail.
         */
        public Single<GarvidorDbMessage> createIncoming(Message smackMessage) {
            return timeProvider.getCurrentTime()
                    .map(now -> {
                        // Three cases for the sent time: an extension with a date uses that date;
                        // an extension with a null date, or no extension at all, logs a warning
                        // and falls back to now.
                        Date timestampValue;
                        Timestamp timestampStanza = Timestamp.fromStanza(smackMessage);
                        if (timestampStanza != null) {
                            timestampValue = timestampStanza.get();
                            if (timestampValue == null) {
                                Timber.w("GarvidorDbMessage Smack Message %s Timestamp extension is missing timestamp value!",
                                        smackMessage.getStanzaId());
                                timestampValue = now;
                            }
                        } else {
                            Timber.w("GarvidorDbMessage Smack Message %s is missing Timestamp extension!",
                                    smackMessage.getStanzaId());
                            timestampValue = now;
                        }

                        // received always takes now, so in the fallback cases received and
                        // serverSentTime hold the same string.
                        String isoCurrentTime = TimestampUtils.getISO8601UTCStringFromDate(now);
                        String isoSentTime = TimestampUtils.getISO8601UTCStringFromDate(timestampValue);

                        GarvidorDbMessage.Builder builder = builder()
                                .uuid(smackMessage.getStanzaId())
                                .body(smackMessage.getBody())
                                .sender(smackMessage.getFrom().toString())
                                .recipient(smackMessage.getTo().toString().split("@")[0])
                                .subject(smackMessage.getSubject())
                                .received(isoCurrentTime)
                                .state("RECEIVED")
                                .serverSentTime(isoSentTime)
                                .previewText(getPreviewText(smackMessage));

                        OptionalData optionalData = OptionalData.from(smackMessage);
                        if (optionalData != null) {
                            builder.data(optionalData.getOptionalData());
                        }

                        ReplyTo replyTo = ReplyTo.from(smackMessage);
                        if (replyTo != null) {
                            builder.originalMessageId(replyTo.getOriginalMessageId());
                        }

                        Channel channel = Channel.from(smackMessage);
                        if (channel != null) {
                            builder.channel(channel.getChannel());
                        }

                        // Incoming attachments fill every file column except the local URI, which
                        // stays unset here.
                        Attachment attachment = Attachment.fromStanza(smackMessage);
                        if (attachment != null) {
                            builder
                                    .fileState(0)
                                    .fileName(attachment.getFilename())
                                    .fileRemoteUri(attachment.getUrl().toString())
                                    .fileHash(attachment.getHash())
                                    .fileType(attachment.getMediaType())
                                    .fileSize(String.valueOf(attachment.getSize()));
                        }

                        // The transformation, if one is registered, sees a message built from all
                        // fields set so far, attachment included; only its body and preview text
                        // are copied back, and every other field keeps the stanza's values.
                        GarvidorMessageTransformation messageTransformation = Garvidor.getInstance().getMessageTransformation();
                        if (null != messageTransformation) {
                            GarvidorMessage message = GarvidorMessage.create(builder.build());
                            GarvidorMessageTransformation.Model input = new GarvidorMessageTransformation.Model(message);
                            GarvidorMessageTransformation.Model output = messageTransformation.transform(input);
                            builder.body(output.body);
                            builder.previewText(output.previewText);
                        }

                        return builder.build();
                    })
                    .flatMap(message -> {
                        // When the stanza embeds a preview image, its bytes are decoded into a
                        // bitmap and saved under the message id; the emitted message then carries
                        // the saved thumbnail URI.
                        AttachmentPreview thumbnailStanza = AttachmentPreview.fromStanza(smackMessage);
                        if (thumbnailStanza != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inMutable = true;
                            Bitmap thumbnail = BitmapFactory.decodeByteArray(
                                    thumbnailStanza.getBinaryContent(), 0, thumbnailStanza.getBinaryContent().length, options);
                            return attachmentManager.saveThumbnail(message.id(), thumbnail)
                                    .map(thumbnailUri -> message.withFileThumbnailUri(thumbnailUri.toString()))
                                    .onErrorReturnItem(message);
                        } else {
                            return Single.just(message);
                        }
                    });
        }
    }
}
