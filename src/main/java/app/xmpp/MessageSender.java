/*
 * Sends the user's text and file messages over the XMPP connection and turns delivery receipts
 * into confirmations. Every send builds a message in newMessage; for files, attach then reads,
 * hashes and uploads the file. The private send then stores the message and an unconfirmed record
 * keyed by stanza id before handing the stanza to connectionManager. Confirmations only happen
 * after start: it subscribes to the connection's incoming messages and resolves receipts against
 * those records. Sending itself does not need start.
 */
package app.xmpp;

import android.content.Context;
import android.net.Uri;

import app.api.RegistrationManager;
import app.manager.IntentSender;
import app.manager.UserManager;
import app.receiver.ReceiverUtils;
import app.receiver.api.AuthService;
import app.storage.UnconfirmedMessageDao;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IMessageStorage;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.util.Strings;
import com.garvidor.library.xmpp.IMessageSender;
import com.garvidor.library.xmpp.models.OutgoingMessage;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.EntityFullJid;

import timber.log.Timber;

/**
 * Sends the user's messages and files to the backend. Each sent message is stored as SENT and
 * kept as unconfirmed until its delivery receipt arrives, then it becomes SENT_CONFIRMED.
 */
@Singleton
public class MessageSender implements IMessageSender {

    public final XmppConnectionManager connectionManager;
    public final IMessageStorage storage;
    public final IntentSender broadcaster;
    public final UnconfirmedMessageDao unconfirmedMessages;
    public final UserManager userManager;
    public final AuthService authService;
    public final RegistrationManager registrationManager;

    /**
     * Null means not started.
     */
    public CompositeDisposable disposables;

    /**
     * Only stores its collaborators; nothing is subscribed until start is called.
     */
    @Inject
    public MessageSender(XmppConnectionManager connectionManager,
                         IMessageStorage storage,
                         IntentSender broadcaster,
                         UnconfirmedMessageDao unconfirmedMessages,
                         UserManager userManager,
                         AuthService authService,
                         RegistrationManager registrationManager) {
        this.connectionManager = connectionManager;
        this.storage = storage;
        this.broadcaster = broadcaster;
        this.unconfirmedMessages = unconfirmedMessages;
        this.userManager = userManager;
        this.authService = authService;
        this.registrationManager = registrationManager;
    }

    /**
     * Confirms sent messages: a delivery receipt whose id is an unconfirmed stanza marks the
     * message SENT_CONFIRMED, drops the unconfirmed entry and broadcasts the confirmation.
     * Repeated calls are no-ops.
     */
    public void start() {
        // disposables doubles as the started flag. This class never disposes or clears it, so once
        // started it stays started.
        if (disposables == null) {
            disposables = new CompositeDisposable();
            // A receipt's id is the stanza id of the original message. A receipt with no matching
            // record completes empty and is dropped. For a record mapping stanza id "abc" to uuid
            // U, U is set SENT_CONFIRMED, record "abc" is deleted, and U is reloaded and
            // broadcast. concatMapMaybe handles confirmations one at a time. retry resubscribes
            // after any error, so one failing step does not end confirmations; that also means the
            // error consumer is never reached.
            disposables.add(connectionManager.messageRelay
                    .filter(message -> DeliveryReceipt.from(message) != null)
                    .map(message -> DeliveryReceipt.from(message).getId())
                    .flatMapMaybe(unconfirmedMessages::getUnconfirmedSentMessage)
                    .concatMapMaybe(unconfirmed -> storage.updateMessageState(unconfirmed.messageUUID(), "SENT_CONFIRMED")
                            .flatMap(affectedRows -> unconfirmedMessages.deleteUnconfirmedSentMessage(unconfirmed.stanzaId()))
                            .flatMapMaybe(deleted -> storage.getMessageByUuid(unconfirmed.messageUUID())))
                    .doOnError(throwable -> Timber.e(throwable, "MessageSender sent message confirmation error: %s", throwable.getMessage()))
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> broadcaster.sendMessageSent(GarvidorMessage.create(message)), err -> { /*swallow*/ }));
        }
    }

    @Override
    public Single<Boolean> send(String text) {
        // Plain text: no recipient and no channel.
        return send(null, null, text);
    }

    @Override
    public Single<Boolean> send(OutgoingMessage message) {
        // A null recipient skips the recipient update in the private send.
        return send(message, null);
    }

    /**
     * Emits false, sending nothing, while no connection has logged in yet.
     */
    @Override
    public Single<Boolean> send(String recipient, String channel, String message) {
        // toSingle(false) turns the empty result of newMessage (no login yet) into false. Storage
        // errors still arrive as errors.
        return newMessage(channel, message)
                .flatMapSingleElement(outgoing -> send(outgoing, recipient))
                .toSingle(false);
    }

    /**
     * Reads the file for its name, SHA-1 and size, uploads it with the user's access token, then
     * sends a message whose Attachment points at the uploaded URL.
     */
    @Override
    public Observable<Boolean> sendFile(Context context, Uri uri, String mimeType, String message, String recipient) {
        // When not logged in, this emits false before any file is read or uploaded. Read and
        // upload failures propagate as errors.
        return newMessage(null, message)
                .flatMapSingleElement(outgoing -> attach(context, uri, mimeType, outgoing))
                .flatMapSingleElement(outgoing -> send(outgoing, recipient))
                .toSingle(false)
                .toObservable();
    }

    @Override
    public Single<Boolean> sendFile(Context context, String path, String mimeType, String message, String recipient) {
        // firstOrError succeeds because the Observable above emits exactly one item.
        return sendFile(context, Uri.fromFile(new File(path)), mimeType, message, recipient).firstOrError();
    }

    /**
     * Builds a message from this connection's JID, or completes empty before the first login.
     */
    private Maybe<OutgoingMessage> newMessage(String channel, String body) {
        return Maybe.fromCallable(() -> {
            // Maybe.fromCallable defers this read, so the JID is the one current at subscription
            // time. Returning null completes the Maybe empty.
            EntityFullJid sender = connectionManager.fullJid;
            if (sender == null) {
                Timber.w("MessageSender can't send, XMPP connection isn't logged in");
                return null;
            }
            OutgoingMessage.Builder builder = OutgoingMessage.builder()
                    .setSender(sender)
                    .setBody(Strings.nullToEmpty(body));
            // A null, empty or whitespace channel leaves the channel unset.
            if (!Strings.isEmptyOrWhitespace(channel)) {
                builder = builder.setChannel(channel);
            }
            return builder.build();
        });
    }

    private Single<OutgoingMessage> attach(Context context, Uri uri, String mimeType, OutgoingMessage message) {
        // The whole file is read into memory to get its SHA-1 and length. uploadFile is given the
        // uri, not these bytes.
        return Single.fromCallable(() -> {
                    byte[] bytes;
                    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                        bytes = IOUtils.toByteArray(input);
                    }
                    // The remote URL is still null here; it is added from the upload response only
                    // after the token is obtained and the upload succeeds.
                    return message.withAttachment(ReceiverUtils.getFileName(context, uri), mimeType, uri, null, SHA1.hex(bytes), (long) bytes.length);
                })
                .flatMap(attached -> accessToken()
                        .flatMap(token -> authService.uploadFile(context, token, uri))
                        .map(response -> attached.withAttachmentRemoteUrl(Uri.parse(response.getUrl()))));
    }

    /**
     * The stored user's access token, logging in again first when it has expired.
     */
    private Single<String> accessToken() {
        // With no stored user, toSingle fails the Single with NoSuchElementException, so the
        // upload is never attempted.
        return userManager.loadUser()
                .toSingle()
                .flatMap(user -> user.isAccessTokenValid() ? Single.just(user) : registrationManager.loginWithOAuth(user))
                .map(User::getAccessToken);
    }

    /**
     * Stores the message and its unconfirmed entry before sending, so a fast receipt finds them.
     * A failed send removes both again and yields false.
     */
    private Single<Boolean> send(OutgoingMessage message, String recipient) {
        // The stanza is built once, so the same stanza id keys the unconfirmed record, the send
        // and the cleanup.
        final Message stanza = message.get();
        final GarvidorDbMessage dbMessage = GarvidorDbMessage.Factory.createOutgoing(message);
        // Without a recipient the update is skipped with a dummy 0, so every path reaches the
        // unconfirmed record with the same shape.
        return storage.insertOrUpdateMessage(dbMessage)
                .flatMap(rowId -> recipient == null ? Single.just(0) : storage.updateMessageRecipient(dbMessage.uuid(), recipient))
                .flatMap(affectedRows -> unconfirmedMessages.putUnconfirmedSentMessage(stanza.getStanzaId(), dbMessage.uuid()))
                .flatMap(stored -> {
                    // The message is broadcast as sent right away; confirmation comes later
                    // through the subscription in start.
                    if (connectionManager.sendStanza(stanza)) {
                        Timber.d("MessageSender sent message %s", stanza.getStanzaId());
                        broadcaster.sendMessageSent(GarvidorMessage.create(dbMessage));
                        return Single.just(true);
                    }
                    // The message row is deleted before its unconfirmed record. An error in either
                    // delete ends the Single with that error instead of false.
                    return storage.deleteMessage(dbMessage)
                            .flatMap(deletedRows -> unconfirmedMessages.deleteUnconfirmedSentMessage(stanza.getStanzaId()))
                            .map(deleted -> false);
                });
    }
}
