/*
 * Builds ModalNotifier instances from three providers, reading each provider again on every get
 * call.
 */
package app.foreground;

import android.content.Context;

import com.garvidor.library.util.SystemUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ModalNotifierFactory implements Factory<ModalNotifier> {
  public final Provider<Context> contextProvider;

  public final Provider<NotificationTextFormatter> textFormatterProvider;

  public final Provider<SystemUtils> systemUtilsProvider;

  public ModalNotifierFactory(Provider<Context> contextProvider,
      Provider<NotificationTextFormatter> textFormatterProvider,
      Provider<SystemUtils> systemUtilsProvider) {
    this.contextProvider = contextProvider;
    this.textFormatterProvider = textFormatterProvider;
    this.systemUtilsProvider = systemUtilsProvider;
  }

  @Override
  public ModalNotifier get() {
    // Every call creates a new ModalNotifier, and each one sets up its own relay and subscription,
    // so pairs pushed into one instance's relay are never seen by another.
    return new ModalNotifier(contextProvider.get(), textFormatterProvider.get(), systemUtilsProvider.get());
  }
}
