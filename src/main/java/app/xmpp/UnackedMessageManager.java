/*
 * On each authentication relayed by the session, takes one snapshot of the stored
 * read-but-unacknowledged messages and sends a read ack for each through
 * XmppOpenMessageManager.acknowledge, one after another. The outcome is only logged as true if
 * every ack succeeded. startMonitoring builds the pipeline once, and dispose ends it and resets
 * the state so monitoring can start again.
 */
package app.xmpp;

import com.garvidor.common.interfaces.IDisposable;
import com.garvidor.library.storage.IMessageStorage;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * This is a Helper Class whose responsibility is to find
 * read but unacknowledged messages and ack them.
 */
@Singleton
public class UnackedMessageManager implements IDisposable {

    public final IMessageStorage storage;

    public final XmppConnectionManager session;

    /**
     * Null means not monitoring; it is set by startMonitoring and cleared by dispose.
     */
    public CompositeDisposable subscriptions;

    public final XmppOpenMessageManager openMessageManager;

    @Inject
    public UnackedMessageManager(IMessageStorage storage, XmppConnectionManager session, XmppOpenMessageManager openMessageManager) {
        this.storage = storage;
        this.session = session;
        this.openMessageManager = openMessageManager;
    }

    public void startMonitoring() {
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
            // concatMapSingle handles authentications in order, and firstOrError takes only the
            // current message list, not later updates. retry() resubscribes after a storage or ack
            // failure, so one failure does not stop monitoring.
            Disposable authSubscription = session.authenticatedRelay
                    .concatMapSingle(connection -> storage.observeAllReadButUnAckedMessages()
                            .firstOrError())
                    .concatMapSingle(this::allReadMessagesAcked)
                    .retry()
                    .subscribe(
                            success -> Timber.d("All read messages are acked: " + String.valueOf(success)),
                            error -> Timber.e(error, "UnackedOpenMessageManager authSubscription error: %s", error.getMessage())
                    );
            subscriptions.add(authSubscription);
        }
    }

    /**
     * Acks run in list order, and all() stops at the first false. For [a, b, c] where b fails, the
     * result is false and c is never sent.
     */
    public io.reactivex.Single<Boolean> allReadMessagesAcked(List<com.garvidor.library.storage.models.GarvidorDbMessage> messageList) {
        // An empty list yields true without calling openMessageManager.
        if (messageList.size() == 0)
            return io.reactivex.Single.just(true);
        else
            return io.reactivex.Observable.fromIterable(messageList)
                    .concatMapSingle(message -> openMessageManager.acknowledge(message))
                    .all(Boolean.TRUE::equals);
    }

    /**
     * Expects startMonitoring to have run first; afterwards startMonitoring can build the pipeline
     * again.
     */
    @Override
    public void dispose() {
        subscriptions.dispose();
        subscriptions = null;
    }
}
