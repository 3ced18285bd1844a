/*
 * Dagger factory that assembles a PushPlatformManager from seven providers: Context, preference
 * storage, the IntentSender, the NotificationManager system service, NotificationSettings,
 * NotificationTextFormatter and UserManager. The constructor only stores the providers. get
 * resolves them left to right as Java evaluates arguments and builds a new manager each time.
 * Because of this, each call can also construct upstream objects, such as a fresh
 * NotificationSettings, when those bindings are unscoped. A null result fails the provides check.
 */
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

public final class PushPlatformManagerFactory implements Factory<PushPlatformManager> {
  public final Provider<Context> contextProvider;

  public final Provider<IPreferenceStorage> storageProvider;

  public final Provider<IntentSender> intentSenderProvider;

  public final Provider<NotificationManager> notificationManagerProvider;

  public final Provider<NotificationSettings> notificationSettingsProvider;

  public final Provider<NotificationTextFormatter> textFormatterProvider;

  public final Provider<UserManager> userManagerProvider;

  /**
   * All seven providers are kept for the factory's lifetime and are consulted only inside get.
   */
  public PushPlatformManagerFactory(Provider<Context> contextProvider,
      Provider<IPreferenceStorage> storageProvider, Provider<IntentSender> intentSenderProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<NotificationSettings> notificationSettingsProvider,
      Provider<NotificationTextFormatter> textFormatterProvider,
      Provider<UserManager> userManagerProvider) {
    this.contextProvider = contextProvider;
    this.storageProvider = storageProvider;
    this.intentSenderProvider = intentSenderProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.notificationSettingsProvider = notificationSettingsProvider;
    this.textFormatterProvider = textFormatterProvider;
    this.userManagerProvider = userManagerProvider;
  }

  @Override
  public PushPlatformManager get() {
    // Argument order follows the PushPlatformManager constructor: context, storage, intent sender,
    // notification manager, NotificationSettings, NotificationTextFormatter, UserManager.
    return Preconditions.checkNotNullFromProvides(new PushPlatformManager(contextProvider.get(), storageProvider.get(), intentSenderProvider.get(), notificationManagerProvider.get(), notificationSettingsProvider.get(), textFormatterProvider.get(), userManagerProvider.get()));
  }
}
