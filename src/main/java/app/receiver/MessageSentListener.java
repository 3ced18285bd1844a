/*
 * Callbacks pairing a sent message with its separate confirmation, each given a Context.
 */
package app.receiver;

import android.content.Context;

import com.garvidor.library.messages.GarvidorMessage;

public interface MessageSentListener {

  void onMessageSent(GarvidorMessage message, Context context);

  void onMessageSentConfirmed(GarvidorMessage message, Context context);
}
