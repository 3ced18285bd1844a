/*
 * Builds a MessageSender for dependency injection from seven stored providers. The constructor
 * only keeps the providers, and nothing is resolved until get() runs. Then each provider is asked
 * for its value once, and the results go to the constructor in a fixed order.
 */
package app.xmpp;

import app.api.RegistrationManager;
import app.receiver.api.AuthService;
import app.manager.IntentSender;
import app.manager.UserManager;
import app.storage.UnconfirmedMessageDao;

import com.garvidor.library.storage.IMessageStorage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class XmppMessageHandlerFactory implements Factory<MessageSender> {
  public final Provider<XmppConnectionManager> connectionManagerProvider;

  public final Provider<IMessageStorage> storageProvider;

  public final Provider<IntentSender> broadcasterProvider;

  public final Provider<UnconfirmedMessageDao> unconfirmedMessagesProvider;

  public final Provider<UserManager> userManagerProvider;

  public final Provider<AuthService> authServiceProvider;

  public final Provider<RegistrationManager> registrationManagerProvider;

  /**
   * The providers are stored without checks, so a null provider only fails later, when get()
   * dereferences it.
   */
  public XmppMessageHandlerFactory(Provider<XmppConnectionManager> connectionManagerProvider,
      Provider<IMessageStorage> storageProvider, Provider<IntentSender> broadcasterProvider,
      Provider<UnconfirmedMessageDao> unconfirmedMessagesProvider, Provider<UserManager> userManagerProvider,
      Provider<AuthService> authServiceProvider, Provider<RegistrationManager> registrationManagerProvider) {
    this.connectionManagerProvider = connectionManagerProvider;
    this.storageProvider = storageProvider;
    this.broadcasterProvider = broadcasterProvider;
    this.unconfirmedMessagesProvider = unconfirmedMessagesProvider;
    this.userManagerProvider = userManagerProvider;
    this.authServiceProvider = authServiceProvider;
    this.registrationManagerProvider = registrationManagerProvider;
  }

  @Override
  public MessageSender get() {
    // Each call builds a new MessageSender. The argument order must match its constructor:
    // connection manager, storage, broadcaster, unconfirmed-message DAO, user manager, auth
    // service, then registration manager.
    return new MessageSender(connectionManagerProvider.get(), storageProvider.get(), broadcasterProvider.get(), unconfirmedMessagesProvider.get(), userManagerProvider.get(), authServiceProvider.get(), registrationManagerProvider.get());
  }
}
