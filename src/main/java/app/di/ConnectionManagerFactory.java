package app.di;

import app.foreground.ModalNotifier;
import app.foreground.NotificationSettings;
import app.foreground.StatusBarNotifier;
import app.xmpp.XmppReceivedMessageManager;

import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds a new NotificationSettings on every get(); nothing is cached here, so any scoping has to
 * come from the component.
 */
public final class ConnectionManagerFactory implements Factory<NotificationSettings> {
  public final Provider<XmppReceivedMessageManager> configProvider;

  public final Provider<IPreferenceStorage> storageProvider;

  public final Provider<StatusBarNotifier> optionsProvider;

  public final Provider<ModalNotifier> helperProvider;

  public ConnectionManagerFactory(Provider<XmppReceivedMessageManager> configProvider,
      Provider<IPreferenceStorage> storageProvider, Provider<StatusBarNotifier> optionsProvider,
      Provider<ModalNotifier> helperProvider) {
    this.configProvider = configProvider;
    this.storageProvider = storageProvider;
    this.optionsProvider = optionsProvider;
    this.helperProvider = helperProvider;
  }

  @Override
  public NotificationSettings get() {
    // Argument order must match the NotificationSettings constructor. A null result fails with a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(new NotificationSettings(configProvider.get(), storageProvider.get(), optionsProvider.get(), helperProvider.get()));
  }
}
