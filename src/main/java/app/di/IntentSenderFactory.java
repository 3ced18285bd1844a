/*
 * Dagger factory that binds the IntentSender interface to a new IntentManager built around the
 * provided Context, so callers depend only on the interface.
 */
package app.di;

import android.content.Context;

import app.manager.IntentManager;
import app.manager.IntentSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class IntentSenderFactory implements Factory<IntentSender> {
  public final Provider<Context> contextProvider;

  public IntentSenderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public IntentSender get() {
    return Preconditions.checkNotNullFromProvides(new IntentManager(contextProvider.get()));
  }
}
