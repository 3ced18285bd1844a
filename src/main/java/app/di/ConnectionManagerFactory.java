/*
 * Dagger factory that builds a NotificationSettings from four providers: the received-message
 * manager, preference storage, status-bar notifier and modal notifier. Each get call asks every
 * provider once and constructs a new instance, so any sharing of these objects depends on how the
 * providers themselves are scoped.
 */
package app.di;

import app.foreground.ModalNotifier;
import app.foreground.NotificationSettings;
import app.foreground.StatusBarNotifier;
import app.xmpp.XmppReceivedMessageManager;

import com.garvidor.library.storage.IPreferenceStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionManagerFactory implements Factory<NotificationSettings> {
  public final Provider<XmppReceivedMessageManager> receivedMessageManagerProvider;

  public final Provider<IPreferenceStorage> storageProvider;

  public final Provider<StatusBarNotifier> statusBarNotifierProvider;

  public final Provider<ModalNotifier> modalNotifierProvider;

  /**
   * Providers are only stored here; nothing is resolved until get is called.
   */
  public ConnectionManagerFactory(Provider<XmppReceivedMessageManager> receivedMessageManagerProvider,
      Provider<IPreferenceStorage> storageProvider, Provider<StatusBarNotifier> statusBarNotifierProvider,
      Provider<ModalNotifier> modalNotifierProvider) {
    this.receivedMessageManagerProvider = receivedMessageManagerProvider;
    this.storageProvider = storageProvider;
    this.statusBarNotifierProvider = statusBarNotifierProvider;
    this.modalNotifierProvider = modalNotifierProvider;
  }

  @Override
  public NotificationSettings get() {
    return Preconditions.checkNotNullFromProvides(new NotificationSettings(receivedMessageManagerProvider.get(), storageProvider.get(), statusBarNotifierProvider.get(), modalNotifierProvider.get()));
  }
}
