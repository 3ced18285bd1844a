/*
 * Dagger factory for SecureStoreManager that resolves the context and Gson eagerly on each get(),
 * while wrapping the preference storage provider in a Lazy.
 */
package app.storage;

import android.content.Context;

import com.garvidor.library.storage.IPreferenceStorage;
import com.google.gson.Gson;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class SecureStoreManagerFactory implements Factory<SecureStoreManager> {
  public final Provider<Context> contextProvider;

  public final Provider<Gson> gsonProvider;

  public final Provider<IPreferenceStorage> preferenceStorageProvider;

  public SecureStoreManagerFactory(
      Provider<Context> contextProvider, Provider<Gson> gsonProvider,
      Provider<IPreferenceStorage> preferenceStorageProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.preferenceStorageProvider = preferenceStorageProvider;
  }

  @Override
  public SecureStoreManager get() {
    // DoubleCheck.lazy defers creating the preference storage until the manager first calls
    // prefs.get(), then returns that same instance on later calls through this Lazy; each get()
    // builds a new Lazy and a new manager.
    Lazy<IPreferenceStorage> lazy = DoubleCheck.lazy(preferenceStorageProvider);
    return new SecureStoreManager(
        contextProvider.get(), gsonProvider.get(), lazy);
  }
}
