package com.garvidor.library;

import app.receiver.GarvidorListener;
import app.receiver.ReceiverUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;

import timber.log.Timber;

/**
 * Abstract {@link android.content.BroadcastReceiver} to be extended by your application's custom receiver returning the specific callbacks related to the library lifecycle.
 * Create your own instance by extending this class instead of {@link android.content.BroadcastReceiver} to be able to intercept library lifecycle events.
 * When extending, make sure all the callbacks are implemented, if callbacks are not implemented you will not receive all the lifecycle specific events. <b>Be sure to declare
 * your instance in manifest.</b>
 * @see android.content.BroadcastReceiver
 * Sample code
 * <pre><code>
 * public class MyReceiver extends GarvidorReceiver { ... }
 * </code></pre>
 */

public abstract class GarvidorReceiver extends BroadcastReceiver implements GarvidorListener {

  /**
   * The library will call this method when it has opened a push service connection and
   * it is connected and registered for received incoming messages.
   *
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public abstract void onConnected(Context context);

  /**
   * The library will call this method when it is authenticating to the push notification service.
   *
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public abstract void onConnecting(Context context);

  /**
   * The library will call this method when it has disconnected from the push notification service.
   *
   * @param context         the {@link android.content.Context} in which the receiver is running.
   * @param errorStatusCode status code which has produced the onDisconnect callback.
   */
  @Override
  public abstract void onDisconnected(int errorStatusCode, Context context);

  /**
   * Callback raising when an error occurs during messages management.
   *
   * @param error   error occurred
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public abstract void onPushServicesError(PushServicesException error, Context context);

  /**
   * Abstract callback signaling that the application registration has failed.
   * @param error authentication error
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public abstract void onRegistrationFailed(GarvidorAuthenticationError error, Context context);

  /**
   * Callback raising when a new message has been received.
   *
   * @param message received message.
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public abstract void onMessageReceived(GarvidorMessage message, Context context);

  @Override
  public void onMessageOpened(GarvidorMessage message, Context context){}

  @Override
  public void onMessageOpenedConfirmed(GarvidorMessage message, Context context){}

  /**
   * Logs the received action and dispatches the intent to the matching lifecycle callback.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.d("Executing ACTION: " + intent.getAction());
    ReceiverUtils.dispatchAction(context, intent, this);
  }
}
