/*
 * Dagger factory that builds a new BrandDomainManager over the provided preference storage on
 * every get call; a null result fails the provides check rather than being handed on.
 */
package app.di;

import app.manager.BrandDomainManager;

import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BrandDomainManagerFactory implements Factory<BrandDomainManager> {
  public final Provider<IPreferenceStorage> storageProvider;

  public BrandDomainManagerFactory(Provider<IPreferenceStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public BrandDomainManager get() {
    return Preconditions.checkNotNullFromProvides(new BrandDomainManager(storageProvider.get()));
  }
}
