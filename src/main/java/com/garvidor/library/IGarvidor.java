/*
 * Declares the library's full public contract: lifecycle (init, start, stop, logout, clean),
 * notification and messaging settings, device credentials, sending, local message queries and
 * sound or vibration settings. Most operations hand their result to a Callback argument instead of
 * returning it, while the enable and disable methods return booleans directly. The paged queries
 * instead return RxJava Flowable streams of PagingData built with a caller-supplied
 * CoroutineScope. Setters return IGarvidor, so configuration calls can be chained before init or
 * start.
 */
package com.garvidor.library;

import android.content.Context;
import android.net.Uri;

import androidx.paging.PagingData;

import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.interfaces.IIntentProvider;
import com.garvidor.library.interfaces.RecoverableErrorCallback;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.GarvidorMessageTransformation;
import com.garvidor.library.notifications.NotificationTemplate;
import com.garvidor.library.push.models.PushPlatformType;

import io.reactivex.Flowable;

import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/**
 * Interface representing the inner library implementation.
 */
public interface IGarvidor {

  /**
   * METHOD FOR INITIALIZATION
   */
  void enableLog();
  void disableLog();
  @Deprecated
  IGarvidor setAppKey(String appKey);
  @Deprecated
  IGarvidor setSenderId(String senderId);
  <T extends IGarvidorMobileServicesAdapter> void init(final Context context, final String channelId, final List<T> mobileServicesAdapters, final Callback<Boolean> initializationCallback);
  IGarvidor setSecureCredentialsStoreCallback(Callback<Boolean> secureCredentialsStoreCallback);
  boolean isRunning();
  boolean isStarted();
  boolean isDisconnecting();
  boolean isConnecting();
  /**
   * Unlike stop, logout and clean, which take a plain Callback<Boolean>, start takes a
   * RecoverableErrorCallback.
   */
  void start(final RecoverableErrorCallback<Boolean> authenticationCallback);
  void stop(final Callback<Boolean> stopCallback);
  void logout(final Callback<Boolean> logoutCallback);
  void clean(final Callback<Boolean> cleanCallback);

  /**
   * NOTIFICATION
   */

  @Deprecated
  IGarvidor setPush(NotificationTemplate pushTemplate);
  IGarvidor setNotificationIntent(IIntentProvider intentProvider);
  IGarvidor setNotificationTemplate(NotificationTemplate notificationTemplate);

  /**
   * User device credentials
   */
  IGarvidor setUser(String username, String password);
  /**
   * Both credential getters deliver their value through the callback, yet still return IGarvidor
   * so they can be chained.
   */
  IGarvidor getIdentifier(Callback<String> identifierCallback);
  IGarvidor getPassword(Callback<String> passwordCallback);

  IGarvidor setPushPlatformElectionCallback(Callback<PushPlatformType> pushElectionCallback);

  IGarvidor setMessageTransformation(GarvidorMessageTransformation messageTransformation);

  boolean isNotificationsEnabled();
  boolean isNotificationsResumed();
  boolean enableNotifications();
  boolean disableNotifications();
  boolean resumeNotifications();
  boolean pauseNotifications();

  /**
   * METHODS FOR MESSAGING
   */

  boolean isModalNotificationEnabled();
  boolean isStatusBarNotificationEnabled();
  boolean enableStatusBarNotification();
  boolean disableStatusBarNotification();
  boolean enableModalNotification();
  boolean disableModalNotification();
  void sendMessage(String recipient, String message, String channel, Callback<Boolean> sendCallback);
  /**
   * The two sendFile overloads differ only in how the file is located, as a content Uri or as a
   * path string; mime type, recipient, text and callback are the same.
   */
  void sendFile(Uri contentUri, String mimeType, String recipient, String message, Callback<Boolean> sendCallback);
  void sendFile(String filePath, String mimeType, String recipient, String message, Callback<Boolean> sendCallback);
  /**
   * The count variants narrow step by step: all messages, unread ones, unread ones without a
   * channel, and unread ones from one given channel.
   */
  void countMessages(Callback<Integer> countCallback);
  void countUnreadMessages(Callback<Integer> countCallback);
  void countUnreadMessagesWithoutChannel(Callback<Integer> countCallback);
  void countUnreadMessagesFromChannel(String channelId, Callback<Integer> countCallback);
  void getMessagesAsList(Callback<List<GarvidorMessage>> callback);
  void getMessagesWithoutChannelAsList(Callback<List<GarvidorMessage>> callback);
  void getMessagesFromChannelAsList(String channelId, Callback<List<GarvidorMessage>> callback);
  /**
   * These paged variants mirror the three List queries above, but return a Flowable of PagingData
   * and need a CoroutineScope.
   */
  Flowable<PagingData<GarvidorMessage>> getMessagesAsPagingDataFlowable(CoroutineScope scope);
  Flowable<PagingData<GarvidorMessage>> getMessagesFromChannelAsPagingDataFlowable(String channelId, CoroutineScope scope);
  Flowable<PagingData<GarvidorMessage>> getMessagesWithoutChannelAsPagingDataFlowable(CoroutineScope scope);
  void getMessageById(String msgUID, Callback<GarvidorMessage> getMessageCallback);
  void clearMessages(Callback<Boolean> clearMessagesCallback);
  /**
   * Takes only the message identifier and no callback, so the caller gets no result back.
   */
  void notifyMessageOpened(String messageId);
  void getChannelList(Callback<List<String>> callback);
  void rebuildSecureCredentialsStore(Callback<Boolean> rebuildSCS);

  IGarvidor setDeviceAnalyticsOptIn(boolean isOptedIn);

  /**
   * SETTINGS
   */

  boolean enableSound();
  boolean disableSound();
  /**
   * A single boolean setter sits beside the enableSound and disableSound pair, which return a
   * boolean.
   */
  void setSoundEnabled(boolean enabled);
  /**
   * Deprecated, while the enableVibration and disableVibration pair below is not.
   */
  @Deprecated
  void setVibrationEnabled(boolean enabled);
  boolean enableVibration();
  boolean disableVibration();
}
