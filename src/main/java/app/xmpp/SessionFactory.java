/*
 * Supplies XmppConnectionManager instances: each get() builds a new one, pulling each of its five
 * dependencies from its provider at that moment. The providers are stored by the constructor and
 * not touched until get() runs.
 */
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

    public final Provider<UserManager> userManagerProvider;

    public final Provider<BrandDomainManager> brandDomainManagerProvider;

    public final Provider<DefaultHelper> defaultHelperProvider;

    public final Provider<IntentSender> broadcasterProvider;

    @Override
    public XmppConnectionManager get() {
        // Provider order matches the constructor parameters: whitelist, user manager, brand domain
        // manager, default helper, broadcaster. The five types are distinct, so a swapped argument
        // fails to compile.
        return new XmppConnectionManager(
                whitelistProvider.get(),
                userManagerProvider.get(),
                brandDomainManagerProvider.get(),
                defaultHelperProvider.get(),
                broadcasterProvider.get()
        );
    }

    /**
     * Stores the providers only; no dependency is created here.
     */
    public SessionFactory(
            Provider<JidWhitelist> whitelistProvider,
            Provider<UserManager> userManagerProvider,
            Provider<BrandDomainManager> brandDomainManagerProvider,
            Provider<DefaultHelper> defaultHelperProvider,
            Provider<IntentSender> broadcasterProvider
    ) {
        this.whitelistProvider = whitelistProvider;
        this.userManagerProvider = userManagerProvider;
        this.brandDomainManagerProvider = brandDomainManagerProvider;
        this.defaultHelperProvider = defaultHelperProvider;
        this.broadcasterProvider = broadcasterProvider;
    }
}
