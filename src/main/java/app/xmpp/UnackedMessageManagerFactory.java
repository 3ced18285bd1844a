/*
 * Builds a new UnackedMessageManager on each get(), resolving storage, session and
 * open-message-manager providers only at that call.
 */
package app.xmpp;

import com.garvidor.library.storage.IMessageStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UnackedMessageManagerFactory implements Factory<UnackedMessageManager> {

    public final Provider<IMessageStorage> storageProvider;

    public final Provider<XmppConnectionManager> sessionProvider;

    public final Provider<XmppOpenMessageManager> openMessageManagerProvider;

    @Override
    public UnackedMessageManager get() {
        // Argument order matches the constructor: storage, session, open message manager.
        return new UnackedMessageManager(
                storageProvider.get(),
                sessionProvider.get(),
                openMessageManagerProvider.get()
        );
    }

    /**
     * Keeps the providers for later; nothing is resolved here.
     */
    public UnackedMessageManagerFactory(
            Provider<IMessageStorage> storageProvider,
            Provider<XmppConnectionManager> sessionProvider,
            Provider<XmppOpenMessageManager> openMessageManagerProvider
    ) {
        this.storageProvider = storageProvider;
        this.sessionProvider = sessionProvider;
        this.openMessageManagerProvider = openMessageManagerProvider;
    }

}
