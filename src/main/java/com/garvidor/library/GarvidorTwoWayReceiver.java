package com.garvidor.library;

import app.receiver.GarvidorListener;
import app.receiver.ReceiverUtils;
import app.receiver.MessageSentListener;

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
 * public class MyReceiver extends GarvidorTwoWayReceiver { ... }
 * </code></pre>
 * and then be sure to implement correctly the manifest file:
 * <pre><code>
 * &lt;receiver android:name=".MyReceiver" android:exported="true"&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name="com.garvidor.library.action.MESSAGE_SENT" /&gt;
 *     &lt;action android:name="com.garvidor.library.action.MESSAGE_SENT_CONFIRMED" /&gt;
 *   &lt;/intent-filter&gt;
 * &lt;/receiver&gt;
 * </code></pre>
 */
public abstract class GarvidorTwoWayReceiver extends BroadcastReceiver implements GarvidorListener, MessageSentListener {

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
   * Callback raising when a new message has been sent.
   *
   * @param message sent message.
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public void onMessageSent(GarvidorMessage message, Context context){}

  /**
   * Callback raising when a message has been confirmed as sent.
   *
   * @param message confirmed message
   * @param context the {@link android.content.Context} in which the receiver is running.
   */
  @Override
  public void onMessageSentConfirmed(GarvidorMessage message, Context context){}

  @Override
  public void onReceive(Context context, Intent intent) {
    Timber.d("Executing ACTION: " + intent.getAction());
    // Only the two-way actions not handled by the common dispatcher are processed here
    if(!ReceiverUtils.dispatchAction(context, intent, this)){
      String action = intent.getAction();
      if ("com.garvidor.library.action.MESSAGE_SENT".equals(action)) {
        GarvidorMessage message = ReceiverUtils.parseMessage(intent, action);
        if (message != null) {
          onMessageSent(message, context);
        }
      } else if ("com.garvidor.library.action.MESSAGE_SENT_CONFIRMED".equals(action)) {
        GarvidorMessage message = ReceiverUtils.parseMessage(intent, action);
        if (message != null) {
          onMessageSentConfirmed(message, context);
        }
      }
    }
  }
}
