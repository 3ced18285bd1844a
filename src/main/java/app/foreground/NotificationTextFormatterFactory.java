/*
 * Builds NotificationTextFormatter instances from a context holder and a profile image store
 * supplied by providers.
 */
package app.foreground;

import app.net.ContextHolder;
import app.storage.ProfileImageStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationTextFormatterFactory implements Factory<NotificationTextFormatter> {
  public final Provider<ContextHolder> contextHolderProvider;

  public final Provider<ProfileImageStore> attachmentLoaderProvider;

  public NotificationTextFormatterFactory(Provider<ContextHolder> contextHolderProvider,
      Provider<ProfileImageStore> attachmentLoaderProvider) {
    this.contextHolderProvider = contextHolderProvider;
    this.attachmentLoaderProvider = attachmentLoaderProvider;
  }

  @Override
  public NotificationTextFormatter get() {
    // Each call returns a new formatter. The store passed second becomes the formatter's
    // attachmentLoader, which StatusBarNotifier uses for thumbnails.
    return new NotificationTextFormatter(contextHolderProvider.get(), attachmentLoaderProvider.get());
  }
}
