/*
 * Dagger factory that looks up the ConnectivityManager system service from the provided Context on
 * each get call. The Context is fetched again per call, so the service comes from whatever Context
 * the provider returns at that moment.
 */
package app.di;

import android.content.Context;
import android.net.ConnectivityManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectivityManagerFactory implements Factory<ConnectivityManager> {
  public final Provider<Context> contextProvider;

  public ConnectivityManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectivityManager get() {
    // A null service fails the provides check instead of being returned.
    return Preconditions.checkNotNullFromProvides((ConnectivityManager) contextProvider.get().getSystemService(Context.CONNECTIVITY_SERVICE));
  }
}
