/*
 * Creates GarvidorDbMessage.Factory objects for Dagger from a provider of the thumbnail store and
 * a provider of the time source.
 */
package com.garvidor.library.storage.models;

import app.storage.ProfileImageStore;
import app.time.TimeSource;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for GarvidorDbMessage.Factory. It resolves both dependencies from their providers
 * on each call.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GarvidorDbMessage_Factory_Factory implements Factory<GarvidorDbMessage.Factory> {
  private final Provider<ProfileImageStore> attachmentManagerProvider;

  private final Provider<TimeSource> timeProvider;

  public GarvidorDbMessage_Factory_Factory(
      Provider<ProfileImageStore> attachmentManagerProvider,
      Provider<TimeSource> timeProvider) {
    this.attachmentManagerProvider = attachmentManagerProvider;
    this.timeProvider = timeProvider;
  }

  @Override
  public GarvidorDbMessage.Factory get() {
    // Both providers are read on every call, and each get() yields a new Factory built from
    // whatever those providers return at that moment.
    return newInstance(attachmentManagerProvider.get(), timeProvider.get());
  }

  public static GarvidorDbMessage_Factory_Factory create(
      Provider<ProfileImageStore> attachmentManagerProvider,
      Provider<TimeSource> timeProvider) {
    return new GarvidorDbMessage_Factory_Factory(attachmentManagerProvider, timeProvider);
  }

  // Construction path that takes ready dependencies instead of providers; get() delegates to it.
  public static GarvidorDbMessage.Factory newInstance(ProfileImageStore attachmentManager,
      TimeSource timeProvider) {
    return new GarvidorDbMessage.Factory(attachmentManager, timeProvider);
  }
}
