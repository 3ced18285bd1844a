/*
 * Dagger factory that builds a RegistrationManager from eight injected providers. The constructor
 * only stores the providers. Each get() call resolves all eight, in the order of the
 * RegistrationManager constructor's parameters, and passes them through by position. Nothing is
 * resolved until get() runs.
 */
package app.api;

import app.receiver.api.AuthService;
import app.manager.BrandDomainManager;
import app.manager.IntentSender;
import app.manager.UserManager;
import app.manifest.ManifestConfig;
import app.xmpp.XmppConnectionManager;

import android.content.Context;

import com.garvidor.library.push.PushPlatformManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class PushHandlerFactory implements Factory<RegistrationManager> {
  public final Provider<UserManager> userManagerProvider;

  public final Provider<ManifestConfig> manifestConfigProvider;

  public final Provider<PushPlatformManager> platformManagerProvider;

  public final Provider<AuthService> authServiceProvider;

  public final Provider<XmppConnectionManager> xmppConnectionManagerProvider;

  public final Provider<BrandDomainManager> brandDomainManagerProvider;

  public final Provider<IntentSender> intentSenderProvider;

  public final Provider<Context> contextProvider;

  /**
   * Stores the providers without calling any of them, so creating the factory triggers no
   * dependency construction.
   */
  public PushHandlerFactory(
      Provider<UserManager> userManagerProvider,
      Provider<ManifestConfig> manifestConfigProvider,
      Provider<PushPlatformManager> platformManagerProvider,
      Provider<AuthService> authServiceProvider,
      Provider<XmppConnectionManager> xmppConnectionManagerProvider,
      Provider<BrandDomainManager> brandDomainManagerProvider,
      Provider<IntentSender> intentSenderProvider,
      Provider<Context> contextProvider) {
    this.userManagerProvider = userManagerProvider;
    this.manifestConfigProvider = manifestConfigProvider;
    this.platformManagerProvider = platformManagerProvider;
    this.authServiceProvider = authServiceProvider;
    this.xmppConnectionManagerProvider = xmppConnectionManagerProvider;
    this.brandDomainManagerProvider = brandDomainManagerProvider;
    this.intentSenderProvider = intentSenderProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Every call constructs a new RegistrationManager and nothing is cached here, so any reuse of
   * one instance has to come from outside this class.
   */
  @Override
  public RegistrationManager get() {
    // Each get() may yield a fresh dependency, depending on how that type is bound.
    return new RegistrationManager(
        userManagerProvider.get(),
        manifestConfigProvider.get(),
        platformManagerProvider.get(),
        authServiceProvider.get(),
        xmppConnectionManagerProvider.get(),
        brandDomainManagerProvider.get(),
        intentSenderProvider.get(),
        contextProvider.get());
  }
}
