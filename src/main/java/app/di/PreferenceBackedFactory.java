/*
 * Dagger factory that builds a new AnalyticsProvider over the provided preference storage on every
 * get call, with no caching here; a null result fails the provides check.
 */
package app.di;

import app.net.AnalyticsProvider;

import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceBackedFactory implements Factory<AnalyticsProvider> {
  public final Provider<IPreferenceStorage> storageProvider;

  public PreferenceBackedFactory(Provider<IPreferenceStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public AnalyticsProvider get() {
    return Preconditions.checkNotNullFromProvides(new AnalyticsProvider(storageProvider.get()));
  }
}
