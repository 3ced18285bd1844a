package app.di;

import app.xmpp.MessageSender;

import com.garvidor.library.xmpp.IMessageSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MessageSenderFactory implements Factory<IMessageSender> {
  public final Provider<MessageSender> platformProvider;

  public MessageSenderFactory(Provider<MessageSender> platformProvider) {
    this.platformProvider = platformProvider;
  }

  @Override
  public IMessageSender get() {
    // Returns the provider's MessageSender instance itself, unwrapped, as the IMessageSender
    // binding.
    return Preconditions.checkNotNullFromProvides(platformProvider.get());
  }
}
