package app.xmpp;

import app.manager.BrandDomainManager;
import app.manager.IntentSender;
import app.manager.JidWhitelist;
import app.manager.UserManager;
import app.xmpp.inject.DefaultHelper;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for {@link XmppConnectionManager}.
 */
public final class SessionFactory implements Factory<XmppConnectionManager> {

    public final Provider<JidWhitelist> whitelistProvider;

    public final Provider<UserManager> sessionConfigProvider;

    public final Provider<BrandDomainManager> connectionConfigProvider;

    public final Provider<DefaultHelper> accountProvider;

    public final Provider<IntentSender> receiptProvider;

    /**
     * Builds a new XmppConnectionManager on each call. The arguments must keep the constructor's
     * order: JidWhitelist, UserManager, BrandDomainManager, DefaultHelper, IntentSender.
     */
    @Override
    public XmppConnectionManager get() {
        return new XmppConnectionManager(
                whitelistProvider.get(),
                sessionConfigProvider.get(),
                connectionConfigProvider.get(),
                accountProvider.get(),
                receiptProvider.get()
        );
    }

    /**
     * Stores the providers unresolved. Their dependencies are fetched only inside get().
     */
    public SessionFactory(
            Provider<JidWhitelist> whitelistProvider,
            Provider<UserManager> sessionConfigProvider,
            Provider<BrandDomainManager> connectionConfigProvider,
            Provider<DefaultHelper> accountProvider,
            Provider<IntentSender> receiptProvider
    ) {
        this.whitelistProvider = whitelistProvider;
        this.sessionConfigProvider = sessionConfigProvider;
        this.connectionConfigProvider = connectionConfigProvider;
        this.accountProvider = accountProvider;
        this.receiptProvider = receiptProvider;
    }
}
