/*
 * Dagger factory that builds a ConnectivityStatusManager from the current Context and IntentSender
 * providers.
 */
package app.auth;

import android.content.Context;

import app.manager.IntentSender;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectivityStatusManagerFactory implements Factory<ConnectivityStatusManager> {
  public final Provider<Context> contextProvider;

  public final Provider<IntentSender> intentSenderProvider;

  public ConnectivityStatusManagerFactory(Provider<Context> contextProvider,
      Provider<IntentSender> intentSenderProvider) {
    this.contextProvider = contextProvider;
    this.intentSenderProvider = intentSenderProvider;
  }

  @Override
  public ConnectivityStatusManager get() {
    // Each call makes a new manager, which subscribes to network changes in its constructor; the
    // component wraps this factory in DoubleCheck so that happens once.
    return new ConnectivityStatusManager(
        contextProvider.get(),
        intentSenderProvider.get()
    );
  }
}
