/*
 * Builds an XmppReceivedMessageManager for dependency injection from five stored providers, which
 * are resolved only when get() is called.
 */
package app.xmpp;

import app.manager.IntentSender;
import app.time.TimeSource;

import com.garvidor.library.storage.IMessageStorage;
import com.garvidor.library.storage.models.GarvidorDbMessage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class XmppReceivedMessageManagerFactory implements Factory<XmppReceivedMessageManager> {
  public final Provider<GarvidorDbMessage.Factory> dbMessageFactoryProvider;

  public final Provider<XmppConnectionManager> connectionManagerProvider;

  public final Provider<IMessageStorage> storageProvider;

  public final Provider<IntentSender> broadcasterProvider;

  public final Provider<TimeSource> clockProvider;

  public XmppReceivedMessageManagerFactory(
      Provider<GarvidorDbMessage.Factory> dbMessageFactoryProvider,
      Provider<XmppConnectionManager> connectionManagerProvider,
      Provider<IMessageStorage> storageProvider, Provider<IntentSender> broadcasterProvider,
      Provider<TimeSource> clockProvider) {
    this.dbMessageFactoryProvider = dbMessageFactoryProvider;
    this.connectionManagerProvider = connectionManagerProvider;
    this.storageProvider = storageProvider;
    this.broadcasterProvider = broadcasterProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public XmppReceivedMessageManager get() {
    // Each call returns a new manager with empty stanza and message maps and no active
    // subscriptions, and its subscribe() must be called before it handles incoming stanzas. The
    // arguments follow the constructor order: message factory, connection manager, storage,
    // broadcaster, clock.
    return new XmppReceivedMessageManager(dbMessageFactoryProvider.get(), connectionManagerProvider.get(), storageProvider.get(), broadcasterProvider.get(), clockProvider.get());
  }
}
