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
  public final Provider<UserManager> sessionProvider;

  public final Provider<ManifestConfig> messagingProvider;

  public final Provider<PushPlatformManager> platformManagerProvider;

  public final Provider<AuthService> connectionProvider;

  public final Provider<XmppConnectionManager> serviceProvider;

  public final Provider<BrandDomainManager> notificationProvider;

  public final Provider<IntentSender> settingsProvider;

  public final Provider<Context> contextProvider;

  public PushHandlerFactory(
      Provider<UserManager> sessionProvider,
      Provider<ManifestConfig> messagingProvider,
      Provider<PushPlatformManager> platformManagerProvider,
      Provider<AuthService> connectionProvider,
      Provider<XmppConnectionManager> serviceProvider,
      Provider<BrandDomainManager> notificationProvider,
      Provider<IntentSender> settingsProvider,
      Provider<Context> contextProvider) {
    this.sessionProvider = sessionProvider;
    this.messagingProvider = messagingProvider;
    this.platformManagerProvider = platformManagerProvider;
    this.connectionProvider = connectionProvider;
    this.serviceProvider = serviceProvider;
    this.notificationProvider = notificationProvider;
    this.settingsProvider = settingsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public RegistrationManager get() {
    // Each argument is matched to RegistrationManager's constructor by its type parameter, not by
    // the field name. Each get() may yield a fresh dependency, depending on how that type is
    // bound.
    return new RegistrationManager(
        sessionProvider.get(),
        messagingProvider.get(),
        platformManagerProvider.get(),
        connectionProvider.get(),
        serviceProvider.get(),
        notificationProvider.get(),
        settingsProvider.get(),
        contextProvider.get());
  }
}
