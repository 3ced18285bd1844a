/*
 * Dagger factory that exposes the provided AccurateTimeProvider as a TimeSource, so consumers
 * depend on the interface; it adds nothing but the null check.
 */
package app.di;

import app.time.AccurateTimeProvider;
import app.time.TimeSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkAdapterFactory implements Factory<TimeSource> {
  public final Provider<AccurateTimeProvider> sourceProvider;

  public NetworkAdapterFactory(Provider<AccurateTimeProvider> sourceProvider) {
    this.sourceProvider = sourceProvider;
  }

  @Override
  public TimeSource get() {
    return Preconditions.checkNotNullFromProvides(sourceProvider.get());
  }
}
