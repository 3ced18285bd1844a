/*
 * Supplies the Context's package name as a String binding, failing fast through
 * checkNotNullFromProvides if it is null.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PackageNameFactory implements Factory<String> {
  public final Provider<Context> contextProvider;

  public PackageNameFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return Preconditions.checkNotNullFromProvides(contextProvider.get().getPackageName());
  }
}
