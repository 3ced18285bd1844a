package app.xmpp;

import androidx.core.util.Pair;

import app.manager.IntentSender;
import app.time.TimeSource;

import com.garvidor.library.messages.ReadAckMessageFactory;
import com.garvidor.library.storage.IMessageStorage;
import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * The responsibility of this class is to read messages in the
 * "RECEIVED_CONFIRMED" state and set them into the "OPENED" state,
 * then send their read notifications.
 */
@Singleton
public class XmppOpenMessageManager implements com.garvidor.common.interfaces.IDisposable {

    /* Source of the current time */
    public final TimeSource clock;

    /* A reference to the storage in order to retrieve the message */
    public final IMessageStorage storage;

    public final XmppConnectionManager session;

    public final IntentSender eventBus;

    /* It will contain messages uuid that needs to be acknowledged */
    public final PublishSubject<String> openedMessageSubject;

    /**
     * Messages whose read ack could not be sent. Only the retry pipeline consumes them.
     */
    public final io.reactivex.subjects.Subject<com.garvidor.library.storage.models.GarvidorDbMessage> retrySubject;

    /* It stores uuids of messages being acked. This is used to avoid processing a message twice at the same time */
    public final BehaviorRelay<Set<String>> ackedUuids;

    public final CompositeDisposable disposables;

    /**
     * Both pipelines are wired here and run until dispose. Messages pushed before then are
     * handled.
     */
    @Inject
    public XmppOpenMessageManager(XmppConnectionManager session, IMessageStorage storage, TimeSource clock, IntentSender eventBus) {
        this.session = session;
        this.storage = storage;
        this.clock = clock;
        this.eventBus = eventBus;
        this.openedMessageSubject = PublishSubject.create();
        // Serialized, since failed sends from both pipelines and acknowledge feed it from any thread.
        this.retrySubject = PublishSubject.<com.garvidor.library.storage.models.GarvidorDbMessage>create().toSerialized();
        this.ackedUuids = BehaviorRelay.createDefault(new java.util.HashSet<>());
        this.disposables = new CompositeDisposable();
        // For each uuid, waits until no other ack for it is in progress and reserves it. Then it
        // loads the message, keeps only RECEIVED_CONFIRMED or OPENED, marks it opened, sends the
        // read ack and frees the uuid. A uuid whose message is dropped or fails to be marked is
        // freed too.
        this.disposables.add(
                openedMessageSubject
                        .delay(this::waitUntilNotAcked)
                        .doOnNext(this::addAckedUuid)
                        .flatMapMaybe(uuid -> storage.getMessageByUuid(uuid)
                                // message MUST be just received/sent confirmed or opened.
                                // if NULL or any other state, then the message should not be processed
                                .filter( message -> "RECEIVED_CONFIRMED".equals(message.state())
                                                || "OPENED".equals(message.state())
                                ).doOnComplete(() -> removeAckedUuid(uuid)))
                        // a failed update frees the uuid and drops only this message
                        .flatMapMaybe(message -> markOpened(message).toMaybe()
                                .doOnError(error -> {
                                    Timber.e(error, "XmppOpenMessageManager openedMessagesObservable error: %s", error.getMessage());
                                    removeAckedUuid(message.uuid());
                                })
                                .onErrorComplete())
                        // send read+ notifications
                        .flatMapSingle(message -> sendReadAck(message).map(success -> Pair.create(message, success)))
                        .doOnNext(pair -> removeAckedUuid(pair.first.uuid()))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(
                                result -> Timber.d("XmppOpenMessageManager openedMessagesObservable result: %s", result.second.toString()),
                                error -> Timber.e(error, "XmppOpenMessageManager openedMessagesObservable error: %s", error.getMessage())
                        )
        );

        // A failed send is retried after 3 s on the computation scheduler, then waits until the
        // uuid is free. The queued message object is reused as it was; it is not reloaded or
        // re-marked opened.
        this.disposables.add(
                retrySubject
                        .delay(3, java.util.concurrent.TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                        .delay(message -> waitUntilNotAcked(message.uuid()))
                        .doOnNext(this::markAckedLocally)
                        .flatMapSingle(message -> sendReadAck(message).map(success -> Pair.create(message, success)))
                        .doOnNext(pair -> removeAckedUuid(pair.first.uuid()))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .subscribe(
                                result -> Timber.d("XmppOpenMessageManager retrySendReadNotificationObservable result: %s", result.second.toString()),
                                error -> Timber.e(error, "XmppOpenMessageManager retrySendReadNotificationObservable error: %s", error.getMessage())
                        )
        );
    }

    /**
     * Mutates the set in place and re-emits the same instance, so pending waitUntilNotAcked
     * filters are re-evaluated. The lock keeps concurrent updates from interleaving.
     */
    public final void addAckedUuid(String uuidToAck) {
        synchronized (ackedUuids) {
            Set<String> ackedUuids = this.ackedUuids.getValue();
            ackedUuids.add(uuidToAck);
            this.ackedUuids.accept(ackedUuids);
        }
    }

    /**
     * Re-emitting wakes any pipeline delayed on this uuid.
     */
    public final void removeAckedUuid(String acked) {
        synchronized (ackedUuids) {
            Set<String> set = ackedUuids.getValue();
            set.remove(acked);
            ackedUuids.accept(set);
        }
    }

    /**
     * Same reservation as addAckedUuid, keyed by the message's uuid.
     */
    private void markAckedLocally(com.garvidor.library.storage.models.GarvidorDbMessage message) {
        String uuid = message.uuid();
        synchronized (ackedUuids) {
            Set<String> set = ackedUuids.getValue();
            set.add(uuid);
            ackedUuids.accept(set);
        }
    }

    /**
     * Emits at once if the current set lacks the uuid, since BehaviorRelay replays its latest
     * value. Otherwise it emits on the first update without it. As a delay selector, only its
     * first emission matters.
     */
    public final Observable<Set<String>> waitUntilNotAcked(String uuidTryingToAck) {
        return ackedUuids.filter(acks -> !acks.contains(uuidTryingToAck));
    }

    /**
     * Stops both pipelines. A disposed CompositeDisposable stays disposed, so later pushes to the
     * subjects go unprocessed.
     */
    @Override
    public void dispose() {
        Timber.d("XmppOpenMessageManager Disposing every subscription");
        disposables.dispose();
    }

    /**
     * Sends directly, without reserving the uuid in ackedUuids.
     */
    public Single<Boolean> acknowledge(com.garvidor.library.storage.models.GarvidorDbMessage message) {
        return sendReadAck(message);
    }

    /**
     * An unparsable sender JID yields false and queues no retry. Any error later in the chain,
     * including the receipt timeout, becomes false.
     */
    public final Single<Boolean> sendReadAck(com.garvidor.library.storage.models.GarvidorDbMessage message) {
        org.jivesoftware.smack.packet.Message messageStanza;
        try {
            messageStanza = ReadAckMessageFactory.create(
                    message.uuid(),
                    org.jxmpp.jid.impl.JidCreate.from(message.sender())
            );
        } catch (org.jxmpp.stringprep.XmppStringprepException e) {
            Timber.e(e, e.getMessage());
            return Single.just(Boolean.FALSE);
        }
        // The wait for the receipt starts before the stanza is sent, so a receipt that comes back
        // at once is not missed. sendStanza runs when this method is called, not on subscription,
        // because Single.just takes an evaluated value. A false result ends the wait and queues
        // the message for retry, so failures repeat every 3 s until a send succeeds.
        io.reactivex.subjects.SingleSubject<Boolean> receipt = io.reactivex.subjects.SingleSubject.create();
        io.reactivex.disposables.Disposable waiting = reactOnAck(message, messageStanza.getStanzaId())
                .subscribe(receipt::onSuccess, receipt::onError);
        return Single.just(session.sendStanza(messageStanza))
                .doOnSuccess(success -> {
                        if (!success) {
                            waiting.dispose();
                            retrySubject.onNext(message);
                        }
                })
                .flatMap(success -> {
                    if (success) {
                        return receipt;
                    } else {
                        return Single.just(Boolean.FALSE);
                    }
                })
                .onErrorReturnItem(Boolean.FALSE);
    }

    /**
     * Waits for the first incoming DeliveryReceipt whose id equals the read ack's stanza id. The
     * wait errors after 15 s. On a match, marks the message OPENED_CONFIRMED and yields true.
     */
    public final Single<Boolean> reactOnAck(
            com.garvidor.library.storage.models.GarvidorDbMessage message,
            String readAckStanzaId
    ) {
        return session.messageRelay
                .filter(incomingMessage -> incomingMessage.hasExtension(org.jivesoftware.smackx.receipts.DeliveryReceipt.NAMESPACE)
                        && incomingMessage.getExtension(org.jivesoftware.smackx.receipts.DeliveryReceipt.NAMESPACE)
                        instanceof org.jivesoftware.smackx.receipts.DeliveryReceipt
                )
                .map(incomingMessage -> (
                        (org.jivesoftware.smackx.receipts.DeliveryReceipt) incomingMessage
                                .getExtension(org.jivesoftware.smackx.receipts.DeliveryReceipt.NAMESPACE)
                        )
                )
                .filter(receipt -> readAckStanzaId.equals(receipt.getId()))
                .timeout(15, java.util.concurrent.TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
                .firstOrError()
                .flatMap(notification -> markOpenedConfirmed(message))
                .doOnSuccess(dbMessage -> Timber.d("XmppOpenMessageManager reactOnAck message %s has been read and acked", dbMessage.uuid()))
                .doOnError(ex -> Timber.d(ex, "XmppOpenMessageManager reactOnAck error: %s", ex.getMessage()))
                .map(dbMessage -> true);
    }

    /**
     * It sets the read time of the message and puts it into the "OPENED" state,
     * unless it already has a read time and is opened.
     *
     * @param message the message that'll be marked as opened
     * @return a Single that emits the updated message once it has been
     * correctly updated in the DB
     */
    public Single<com.garvidor.library.storage.models.GarvidorDbMessage> markOpened(
            com.garvidor.library.storage.models.GarvidorDbMessage message
    ) {
        // Skips the update only when both a read time is set and the state is OPENED or
        // OPENED_CONFIRMED. For example, OPENED with a null read time is written again.
        String messageUUID = message.uuid();
        final boolean readTimeNotNull = message.read() != null;
        final boolean messageWasRead = "OPENED".equals(message.state())
                || "OPENED_CONFIRMED".equals(message.state());

        if (readTimeNotNull && messageWasRead) {
            return Single.just(message);
        }

        // Writes the read time first, then the state; row counts are ignored. The reload reflects
        // both writes. If the row is gone, toSingle fails with NoSuchElementException.
        return clock.getCurrentTime()
                .map(com.garvidor.library.util.TimestampUtils::getISO8601UTCStringFromDate)
                .flatMap(currentTimestamp -> storage.updateMessageReadTime(messageUUID, currentTimestamp))
                .flatMap(affectedRows -> storage.updateMessageState(
                        messageUUID, "OPENED")
                )
                .flatMap(affectedRows -> storage.getMessageByUuid(messageUUID).toSingle())
                .doOnSuccess(newMessage -> {
                            // The opened event fires only on the first transition into an opened
                            // state.
                            if (!messageWasRead) {
                                eventBus.sendMessageOpened(com.garvidor.library.messages.GarvidorMessage.create(newMessage));
                            }
                });
    }

    /**
     * Always writes the read-ack time and OPENED_CONFIRMED, whatever the current state, and always
     * sends the confirmed event.
     */
    public Single<com.garvidor.library.storage.models.GarvidorDbMessage> markOpenedConfirmed(final com.garvidor.library.storage.models.GarvidorDbMessage message) {
        final String messageUUID = message.uuid();
        return clock.getCurrentTime()
                    .map(com.garvidor.library.util.TimestampUtils::getISO8601UTCStringFromDate)
                    .flatMap(currentTimestamp -> storage.updateMessageReadAck(messageUUID, currentTimestamp))
                    .flatMap(affectedRows -> storage.updateMessageState(messageUUID, "OPENED_CONFIRMED"))
                    .flatMap(affectedRows -> storage.getMessageByUuid(messageUUID).toSingle())
                    .doOnSuccess(readMessage -> eventBus.sendMessageOpenedConfirmed(com.garvidor.library.messages.GarvidorMessage.create(readMessage)));
    }
}
