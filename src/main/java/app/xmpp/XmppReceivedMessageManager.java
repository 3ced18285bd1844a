package app.xmpp;

import androidx.core.util.Pair;

import app.listener.MessageHub;
import app.listener.MessageListener;
import app.manager.IntentSender;
import app.time.TimeSource;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.storage.IMessageStorage;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.garvidor.library.util.TimestampUtils;
import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

import timber.log.Timber;

/**
 * Creation and propagation of received messages
 */
@Singleton
public class XmppReceivedMessageManager implements IDisposable, MessageHub {

    /**
     * Original stanzas keyed by stanza ID. They are looked up again by the db message uuid, so a
     * message only moves on when its uuid equals its stanza ID.
     */
    public ConcurrentHashMap<String, Message> pendingStanzas;
    /**
     * Db messages keyed by uuid, and looked up by stanza ID in the receipt flow; the same key
     * equality applies.
     */
    public ConcurrentHashMap<String, GarvidorDbMessage> dbMessages;
    public XmppConnectionManager connectionManager;
    public GarvidorDbMessage.Factory dbMessageFactory;
    public IntentSender broadcaster;
    public PublishRelay<GarvidorDbMessage> messageRelay;
    public final IMessageStorage storage;
    public List<MessageListener> listeners;
    public TimeSource clock;

    /**
     * Null means not subscribed. subscribe() builds the chains only while this is null, and
     * dispose() sets it back to null so they can be built again.
     */
    public CompositeDisposable disposables;

    @Inject
    public XmppReceivedMessageManager(GarvidorDbMessage.Factory dbMessageFactory,
                                      XmppConnectionManager connectionManager,
                                      IMessageStorage storage,
                                      IntentSender broadcaster,
                                      TimeSource clock) {
        this.pendingStanzas = new ConcurrentHashMap<>();
        this.dbMessages = new ConcurrentHashMap<>();
        this.messageRelay = PublishRelay.create();
        this.listeners = new ArrayList<>();

        this.dbMessageFactory = dbMessageFactory;
        this.connectionManager = connectionManager;
        this.storage = storage;
        this.broadcaster = broadcaster;
        this.clock = clock;
    }

    /**
     * Create a GarvidorDbMessage from every incoming org.jivesoftware.smack.packet.Message
     * and store it in the database
     * The generated GarvidorDbMessage is stored in the map `dbMessages` for later reference
     * The original Message is stored in the map `pendingStanzas` for later reference
     */
    public void subscribe() {
        // Repeated calls are no-ops until dispose() runs.
        if (disposables == null) {
            disposables = new CompositeDisposable();

            // Store the payload of incoming messages into the pendingStanzas and create a GarvidorDbMessage
            Disposable storeDbMessageSubscription = connectionManager.messageRelay
                    // Skip consecutive duplicate stanzas
                    .distinctUntilChanged()
                    // Don't process messages without a body
                    .filter(message -> message != null && message.getBody() != null)
                    // Check if the message stanza is already present in DB
                    .flatMapMaybe(msg -> storage.existMessageWithUuid(msg.getStanzaId()).filter(Boolean.FALSE::equals).map(b -> msg))
                    // Create a GarvidorDbMessage from org.jivesoftware.smack.packet.Message
                    .flatMapSingle(message -> {
                        Timber.d("Received new stanza: %s", message.getStanzaId());
                        // Stored before the db message exists so the receipt flow can find the
                        // stanza as soon as the relay emits.
                        pendingStanzas.put(message.getStanzaId(), message);
                        return dbMessageFactory.createIncoming(message);
                    })
                    // Store the message in local DB
                    .flatMapSingle(message -> {
                        Timber.d("New GarvidorDbMessage %s created", message.uuid());
                        // Must be in the map before the relay emits, or the receipt flow's filter
                        // drops the message.
                        dbMessages.put(message.uuid(), message);
                        return storage.insertOrUpdateMessage(message).map(affectedRows -> message);
                    })
                    .doOnError(throwable -> Timber.e(throwable, "XmppReceivedMessageManager storeDbMessageSubscription error: %s", throwable.getMessage()))
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .subscribe(transmitDBMessage -> {
                        Timber.d("Message " + transmitDBMessage.body() + " stored and ready to be broadcasted");
                        // This emission drives sendReceiptSubscription below.
                        messageRelay.accept(transmitDBMessage);
                    }, err -> { /*swallow*/ });
            disposables.add(storeDbMessageSubscription);

            // Update the read ACK in local DB for every delivery receipt received
            Disposable updateReadAckSubscription = connectionManager.messageRelay
                    // Read the ACK for messages
                    .filter(message -> message != null && message.getBody() == null && message.getExtensionElement("received", "urn:xmpp:receipts") != null)
                    .map(message -> (DeliveryReceipt) message.getExtensionElement("received", "urn:xmpp:receipts"))
                    .doOnNext(deliveryReceipt -> {
                        // Runs once for every body-less receipt, before the read ack is written.
                        Timber.d("New DeliveryReceipt received and ready to ack");
                        // Send the ACK to the backend for handling
                        connectionManager.acknowledgeStream();
                    })
                    // Build a Pair<DeliveryReceipt, Date> to update read_ack in database
                    .concatMapSingle(deliveryReceipt -> clock.getCurrentTime().map(now -> new Pair<>(deliveryReceipt, now)))
                    .flatMapSingle(pair -> storage.updateMessageReadAck(
                            pair.first.getId(),
                            TimestampUtils.getISO8601UTCStringFromDate(pair.second)
                    ))
                    .doOnError(throwable -> Timber.e(throwable, "XmppReceivedMessageManager update read ack error: %s", throwable.getMessage()))
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .subscribe(uuid -> Timber.d("Message acked: " + uuid), err -> { /*swallow*/ });
            disposables.add(updateReadAckSubscription);

            // Send delivery receipts, update GarvidorDbMessage state and notify the new GarvidorDbMessage
            Disposable sendReceiptSubscription = messageRelay.toFlowable(BackpressureStrategy.BUFFER)
                    // Check that the DbMessage exists and get the Stanza from the map
                    .filter(garvidorDbMessage -> garvidorDbMessage != null && pendingStanzas.get(garvidorDbMessage.uuid()) != null)
                    .map(garvidorDbMessage ->
                            pendingStanzas.get(garvidorDbMessage.uuid())
                    )
                    // Check that the GarvidorDbMessage is in the map
                    .filter(stanza -> stanza != null && dbMessages.get(stanza.getStanzaId()) != null)
                    .map(this::sendDeliveryReceipt)
                    .onBackpressureBuffer()
                    .concatMapSingle(message -> storage
                            .updateMessageState(message.uuid(), message.state())
                            .map(
                                    affectedRows -> {
                                        // Exactly one row must change. Any other count throws,
                                        // retry() resubscribes, and notifyNewMessage is skipped,
                                        // so the entries stay in both maps.
                                        if (affectedRows != 1) {
                                            throw new InterruptedException("Can't update message in DB, affected rows count: " + affectedRows);
                                        }
                                        return message;
                                    }
                            )
                    )
                    .doOnError(throwable -> {
                        // InterruptedException is the expected failure signal from
                        // sendDeliveryReceipt and the row check, so it is not logged.
                        if (!(throwable instanceof InterruptedException)) {
                            Timber.e(throwable, "XmppReceivedMessageManager sendReceiptSubscription error: %s", throwable.getMessage());
                        }
                    })
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::notifyNewMessage, err -> { /* swallow */ });
            disposables.add(sendReceiptSubscription);

            // Handles every stanza carrying a delivery receipt, with or without a body. It sets
            // received_ack only while it is still null, so later receipts for the same uuid change
            // nothing.
            Disposable deliveryReceiptAckSubscription = connectionManager.messageRelay
                    // Read the delivery receipts
                    .filter(message -> DeliveryReceipt.from(message) != null)
                    .map(DeliveryReceipt::from)
                    .map(DeliveryReceipt::getId)
                    .flatMapMaybe(storage::getMessageByUuid)
                    // Only messages whose received ACK is not set yet
                    .filter(dbMessage -> dbMessage != null && dbMessage.receivedAck() == null)
                    // Build a Pair<GarvidorDbMessage, Date> to update received_ack in database
                    .concatMapSingle(dbMessage -> clock.getCurrentTime().map(now -> new Pair<>(dbMessage, now)))
                    .flatMapSingle(pair -> storage.updateMessageReceivedAck(
                            pair.first.uuid(),
                            TimestampUtils.getISO8601UTCStringFromDate(pair.second)
                    ))
                    .doOnError(throwable -> Timber.e(throwable, "XmppReceivedMessageManager delivery receipt ack error: %s", throwable.getMessage()))
                    .retry()
                    .subscribe(uuid -> Timber.d("Message %s receivedAck has been updated", uuid), err -> { /*swallow*/ });
            disposables.add(deliveryReceiptAckSubscription);
        }
    }

    /**
     * Send the delivery receipt for a message that requests one
     * @param message the org.jivesoftware.smack.packet.Message which requests the receipt
     * @return the GarvidorDbMessage
     */
    private GarvidorDbMessage sendDeliveryReceipt(Message message) throws InterruptedException {
        // Returns the db message with state RECEIVED_CONFIRMED. The caller persists that state and
        // then notifies.
        ExtensionElement receiptRequest = message.getExtensionElement("request", "urn:xmpp:receipts");
        // Nothing to send when no receipt was requested.
        boolean success = receiptRequest == null;
        if (receiptRequest != null) {
            String stanzaId = message.getStanzaId();
            Timber.d("XmppConnectionManager sending DeliveryReceipt to the backend for stanza ID %s", stanzaId);
            // The receipt goes back to the original sender, from this connection's JID, and
            // carries the confirmed stanza ID.
            Message receipt = MessageBuilder.buildMessage().from(connectionManager.fullJid).to(message.getFrom())
                    .ofType(Message.Type.normal).build();
            receipt.addExtension(new DeliveryReceipt(stanzaId));
            // Both calls always run
            success = connectionManager.sendStanza(receipt) & connectionManager.acknowledgeStream();
        }
        // Throws when either call failed. Such a message never reaches notifyNewMessage.
        if (!success) {
            throw new InterruptedException("Can't send delivery receipt!");
        }
        // Not null here, because the upstream filter required a dbMessages entry for this stanza
        // ID.
        return dbMessages.get(message.getStanzaId()).withState("RECEIVED_CONFIRMED");
    }

    /**
     * Dispatch a GarvidorMessage to the registered listeners and the broadcaster,
     * and remove it from the maps
     * @param message the received GarvidorDbMessage
     */
    private void notifyNewMessage(GarvidorDbMessage message) {
        // Both maps are keyed by this uuid. Removing the entries ends tracking before listeners
        // and the broadcaster see the message.
        dbMessages.remove(message.uuid());
        pendingStanzas.remove(message.uuid());
        GarvidorMessage garvidorMessage = GarvidorMessage.create(message);
        Timber.d("Notifying new message: " + garvidorMessage.id());
        // Notify the registered listeners
        for (MessageListener listener : listeners) {
            listener.onMessage(garvidorMessage);
        }
        // Notify through the broadcaster
        broadcaster.sendMessageReceived(garvidorMessage);
    }

    @Override
    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispose() {
        Timber.d("Disposing every subscription");
        // Requires a prior subscribe(). Clearing the maps drops all in-memory tracking of messages
        // still awaiting confirmation.
        disposables.dispose();
        disposables = null;
        dbMessages.clear();
        pendingStanzas.clear();
    }
}
