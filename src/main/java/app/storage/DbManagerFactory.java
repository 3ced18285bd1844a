/*
 * Dagger factory for DbManager that keeps a context, a SecureStoreManager and a Gson provider and
 * resolves them only when an instance is requested.
 */
package app.storage;

import android.content.Context;

import com.garvidor.library.storage.DbManager;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DbManagerFactory implements Factory<DbManager> {
  public final Provider<Context> contextProvider;

  public final Provider<SecureStoreManager> secureStoreProvider;

  public final Provider<Gson> gsonProvider;

  public DbManagerFactory(
      Provider<Context> contextProvider,
      Provider<SecureStoreManager> secureStoreProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.secureStoreProvider = secureStoreProvider;
    this.gsonProvider = gsonProvider;
  }

  /**
   * Builds a new DbManager on each call, fetching the context, SecureStoreManager and Gson from
   * their providers at that moment, in this order.
   */
  @Override
  public DbManager get() {
    return new DbManager(
        contextProvider.get(),
        secureStoreProvider.get(),
        gsonProvider.get());
  }
}
