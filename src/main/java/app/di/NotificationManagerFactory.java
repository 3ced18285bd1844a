/*
 * Dagger factory that looks up the NotificationManager system service from the provided Context on
 * each get call. The Context is fetched again per call, so the service comes from whatever Context
 * the provider returns at that moment.
 */
package app.di;

import android.app.NotificationManager;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NotificationManagerFactory implements Factory<NotificationManager> {
  public final Provider<Context> contextProvider;

  public NotificationManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationManager get() {
    // A null service fails the provides check instead of being returned.
    return Preconditions.checkNotNullFromProvides((NotificationManager) contextProvider.get().getSystemService(Context.NOTIFICATION_SERVICE));
  }
}
