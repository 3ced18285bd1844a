/*
 * Callback contract driven by ReceiverUtils.dispatchAction: each recognised broadcast action maps
 * to one method here, with the Context given to dispatchAction, and both the disconnect and
 * network-error actions arrive through onDisconnected with their error code.
 */
package app.receiver;

import android.content.Context;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;

public interface GarvidorListener {

  void onMessageOpened(GarvidorMessage message, Context context);

  void onMessageOpenedConfirmed(GarvidorMessage message, Context context);

  void onMessageReceived(GarvidorMessage message, Context context);

  void onDisconnected(int code, Context context);

  void onConnected(Context context);

  void onConnecting(Context context);

  void onRegistrationFailed(GarvidorAuthenticationError error, Context context);

  void onPushServicesError(PushServicesException error, Context context);
}
