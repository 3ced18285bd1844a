/*
 * Dagger factory producing ProfileImageStore: each get() constructs a new instance with whatever
 * context its provider returns, caching nothing itself.
 */
package app.storage;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class ProfileImageStoreFactory implements Factory<ProfileImageStore> {
  public final Provider<Context> contextProvider;

  public ProfileImageStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileImageStore get() {
    return new ProfileImageStore(contextProvider.get());
  }
}
