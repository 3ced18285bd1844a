/*
 * Supplies the PackageManager of the provided Context; checkNotNullFromProvides throws rather than
 * passing null on, and the component caches the result.
 */
package app.di;

import android.content.Context;
import android.content.pm.PackageManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PackageManagerFactory implements Factory<PackageManager> {
  public final Provider<Context> contextProvider;

  public PackageManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PackageManager get() {
    return Preconditions.checkNotNullFromProvides(contextProvider.get().getPackageManager());
  }
}
