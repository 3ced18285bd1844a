/*
 * Dagger factory that binds the IMessageSender interface to the concrete MessageSender from its
 * provider. It returns that same object unchanged and fails if the provider yields null.
 */
package app.di;

import app.xmpp.MessageSender;

import com.garvidor.library.xmpp.IMessageSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MessageSenderFactory implements Factory<IMessageSender> {
  public final Provider<MessageSender> messageSenderProvider;

  public MessageSenderFactory(Provider<MessageSender> messageSenderProvider) {
    this.messageSenderProvider = messageSenderProvider;
  }

  @Override
  public IMessageSender get() {
    return Preconditions.checkNotNullFromProvides(messageSenderProvider.get());
  }
}
