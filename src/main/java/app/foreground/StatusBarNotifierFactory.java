/*
 * Builds StatusBarNotifier instances, taking the context, notification manager, manifest config
 * and text formatter from their providers on each get call.
 */
package app.foreground;

import android.app.NotificationManager;
import android.content.Context;

import app.manifest.ManifestConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatusBarNotifierFactory implements Factory<StatusBarNotifier> {
  public final Provider<Context> contextProvider;

  public final Provider<NotificationManager> notificationManagerProvider;

  public final Provider<ManifestConfig> manifestConfigProvider;

  public final Provider<NotificationTextFormatter> textFormatterProvider;

  public StatusBarNotifierFactory(Provider<Context> contextProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<ManifestConfig> manifestConfigProvider,
      Provider<NotificationTextFormatter> textFormatterProvider) {
    this.contextProvider = contextProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.manifestConfigProvider = manifestConfigProvider;
    this.textFormatterProvider = textFormatterProvider;
  }

  @Override
  public StatusBarNotifier get() {
    // Each call makes a new notifier with its own relay and io subscription, so a pair reaches
    // only the notifier whose relay it was pushed into. The arguments follow the constructor's
    // order.
    return new StatusBarNotifier(contextProvider.get(), notificationManagerProvider.get(), manifestConfigProvider.get(), textFormatterProvider.get());
  }
}
