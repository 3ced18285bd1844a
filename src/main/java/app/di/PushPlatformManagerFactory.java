package app.di;

import android.app.NotificationManager;
import android.content.Context;

import app.foreground.NotificationSettings;
import app.foreground.NotificationTextFormatter;
import app.manager.IntentSender;
import app.manager.UserManager;

import com.garvidor.library.push.PushPlatformManager;
import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Providers are held unresolved. Each get() resolves all seven and builds a fresh
 * PushPlatformManager.
 */
public final class PushPlatformManagerFactory implements Factory<PushPlatformManager> {
  public final Provider<Context> contextProvider;

  public final Provider<IPreferenceStorage> storageProvider;

  public final Provider<IntentSender> intentSenderProvider;

  public final Provider<NotificationManager> notificationManagerProvider;

  public final Provider<NotificationSettings> connectionManagerProvider;

  public final Provider<NotificationTextFormatter> settingsProvider;

  public final Provider<UserManager> whitelistProvider;

  public PushPlatformManagerFactory(Provider<Context> contextProvider,
      Provider<IPreferenceStorage> storageProvider, Provider<IntentSender> intentSenderProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<NotificationSettings> connectionManagerProvider,
      Provider<NotificationTextFormatter> settingsProvider,
      Provider<UserManager> whitelistProvider) {
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
    this.intentSenderProvider = intentSenderProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.settingsProvider = settingsProvider;
    this.whitelistProvider = whitelistProvider;
  }

  @Override
  public PushPlatformManager get() {
    // Argument order follows the PushPlatformManager constructor: context, storage, intent sender,
    // notification manager, NotificationSettings, NotificationTextFormatter, UserManager. Match by
    // provider type, not field name, when reordering.
    return Preconditions.checkNotNullFromProvides(new PushPlatformManager(contextProvider.get(), storageProvider.get(), intentSenderProvider.get(), notificationManagerProvider.get(), connectionManagerProvider.get(), settingsProvider.get(), whitelistProvider.get()));
  }
}
