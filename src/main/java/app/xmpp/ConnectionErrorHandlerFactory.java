/*
 * Builds a new ConnectionErrorHandler on each get(), resolving each of the four providers only at
 * that call.
 */
package app.xmpp;

import app.auth.ConnectivityStatusManager;
import app.manager.IntentSender;
import app.manager.UserManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectionErrorHandlerFactory implements Factory<ConnectionErrorHandler> {

    public final Provider<XmppConnectionManager> sessionProvider;

    public final Provider<UserManager> accountProvider;

    public final Provider<ConnectivityStatusManager> networkProvider;

    public final Provider<IntentSender> errorListenerProvider;

    @Override
    public ConnectionErrorHandler get() {
        // Arguments follow the constructor's order; reconnectTrigger is left unset, so whoever
        // obtains the handler must assign it.
        return new ConnectionErrorHandler(
            sessionProvider.get(),
            accountProvider.get(),
            networkProvider.get(),
            errorListenerProvider.get()
                );
    }

    /**
     * Only stores the providers; nothing is resolved until get().
     */
    public ConnectionErrorHandlerFactory(
        Provider<XmppConnectionManager> sessionProvider,
        Provider<UserManager> accountProvider,
        Provider<ConnectivityStatusManager> networkProvider,
        Provider<IntentSender> errorListenerProvider
    ) {
        this.sessionProvider = sessionProvider;
        this.accountProvider = accountProvider;
        this.networkProvider = networkProvider;
        this.errorListenerProvider = errorListenerProvider;
    }

}
