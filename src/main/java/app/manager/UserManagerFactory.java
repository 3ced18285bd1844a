/*
 * Supplies a new UserManager, built from the storage provider's current value, on each get call;
 * this class imposes no single-instance rule.
 */
package app.manager;

import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserManagerFactory implements Factory<UserManager> {
  public final Provider<IPreferenceStorage> storageProvider;

  public UserManagerFactory(Provider<IPreferenceStorage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  @Override
  public UserManager get() {
    return new UserManager(storageProvider.get());
  }
}
