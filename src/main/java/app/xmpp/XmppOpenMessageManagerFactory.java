/*
 * Builds a new XmppOpenMessageManager on each get(); since that constructor subscribes its two
 * pipelines, each call also starts them running.
 */
package app.xmpp;

import app.manager.IntentSender;
import app.time.TimeSource;

import com.garvidor.library.storage.IMessageStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class XmppOpenMessageManagerFactory implements Factory<XmppOpenMessageManager> {

    public final Provider<XmppConnectionManager> sessionProvider;

    public final Provider<IMessageStorage> storageProvider;

    public final Provider<TimeSource> clockProvider;

    public final Provider<IntentSender> eventBusProvider;

    @Override
    public XmppOpenMessageManager get() {
        // Argument order matches the constructor: session, storage, clock, event bus.
        return new XmppOpenMessageManager(
                sessionProvider.get(),
                storageProvider.get(),
                clockProvider.get(),
                eventBusProvider.get()
        );
    }

    /**
     * Stores the providers only; get() resolves them.
     */
    public XmppOpenMessageManagerFactory(
            Provider<XmppConnectionManager> sessionProvider,
            Provider<IMessageStorage> storageProvider,
            Provider<TimeSource> clockProvider,
            Provider<IntentSender> eventBusProvider
    ) {
        this.sessionProvider = sessionProvider;
        this.storageProvider = storageProvider;
        this.clockProvider = clockProvider;
        this.eventBusProvider = eventBusProvider;
    }

}
