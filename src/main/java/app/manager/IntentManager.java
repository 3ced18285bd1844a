/*
 * Implements IntentSender by turning SDK events into Android intents. Status events (connected,
 * connecting, disconnected, errors, and message opened, sent or received) become implicit
 * broadcasts sent through SystemUtils. Seven of the ten broadcast methods add the app's package
 * name as a category, and those about a message carry the GarvidorMessage as a parcelable extra.
 * Commands (start, stop, open message and the background check) are explicit intents to
 * MessagingService: they are started, or from Android O on bound and started in the foreground.
 * The only state is the Context given at construction.
 */
package app.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.events.MessagingServiceBindHandler;

import com.garvidor.library.BuildConfig;
import com.garvidor.library.MessagingService;
import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.exceptions.GarvidorConnectionError;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.util.Strings;
import com.garvidor.library.util.SystemUtils;

import timber.log.Timber;

/**
 * Sends intents to communicate with the SDK.
 */
public class IntentManager implements IntentSender {

    /**
     * Used both to send broadcasts and to start and bind MessagingService; its package name
     * becomes the broadcast category.
     */
    public final Context context;

    public IntentManager(Context context) {
        this.context = context;
    }

    @Override
    public void sendConnected() {
        Intent intent = new Intent("com.garvidor.library.action.CONNECTED");
        // Only receivers whose intent filter lists this package name as a category match, so the
        // broadcast is narrowed to this app.
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendAuthenticationError(GarvidorAuthenticationError error) {
        // Logs the reason code and message at warning level. Unlike the connected event, no
        // package category is added, so any receiver for this action matches.
        Timber.w("IntentManager sendAuthenticationError: %d %s", error.getReasonCode(), error.getMessage());
        Intent intent = new Intent("com.garvidor.library.action.INVALID_LIBRARY");
        // HTTP status, reason code and message go out as separate extras, so receivers need not
        // unpack the error object.
        intent.putExtra("com.garvidor.library.extra.ERROR_STATUS", error.getHttpStatus());
        intent.putExtra("com.garvidor.library.extra.ERROR_CODE", error.getReasonCode());
        intent.putExtra("com.garvidor.library.extra.ERROR_MESSAGE", error.getMessage());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    /**
     * Broadcasts a GarvidorConnectionError.
     */
    @Override
    public void sendConnectionError(GarvidorConnectionError error) {
        final Intent intent = new Intent("com.garvidor.library.action.NETWORK_ERROR");
        // Only the reason code travels with this broadcast; the error message is not put into the
        // intent, and no package category is added.
        intent.putExtra("com.garvidor.library.extra.ERROR_CODE", error.getReasonCode());
        Timber.d("Broadcasting connection error: %s", intent.toString());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendPushServiceError(PushServicesException error) {
        final Intent intent = new Intent("com.garvidor.library.action.PUSH_SERVICE_ERROR");
        intent.putExtra("com.garvidor.library.extra.ERROR_CODE", error.getReasonCode());
        // The platform id and the user-resolvable flag tell a receiver which push platform failed
        // and whether the error is marked as resolvable by the user.
        intent.putExtra("com.garvidor.library.extra.PUSH_PLATFORM_ID", error.getPlatform());
        intent.putExtra("com.garvidor.library.extra.ERROR_MESSAGE", error.getMessage());
        intent.putExtra("com.garvidor.library.extra.IS_USER_RESOLVABLE", error.isUserResolvable());
        Timber.d("Broadcasting push service error: %s", intent.toString());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendMessageOpened(GarvidorMessage message) {
        final Intent intent = new Intent("com.garvidor.library.action.MESSAGE_OPENED");
        intent.addCategory(context.getPackageName());
        // The message is attached as a parcelable extra under the BuildConfig.PARCELABLE_PACKAGE
        // key, which receivers must use to read it back.
        intent.putExtra(BuildConfig.PARCELABLE_PACKAGE, message);
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    /**
     * Starts MessagingService with the MESSAGE_OPENED action for the message with the given UUID.
     */
    @Override
    public void openMessage(String uuid) {
        // An explicit intent aimed at MessagingService, so it reaches that service directly with
        // no broadcast or category matching.
        final Intent intent = new Intent(context, MessagingService.class);
        intent.setAction("com.garvidor.library.action.MESSAGE_OPENED");
        intent.putExtra("MSG_UUID", uuid);
        try {
            context.startService(intent);
        } catch (Exception e) {
            // From Android O on, startService throws IllegalStateException while the app is not
            // allowed to start background services. A failure whose message contains "background"
            // is logged at debug level, any other failure at error level, and neither reaches the
            // caller.
            if (e instanceof IllegalStateException && e.getMessage().contains("background")) {
                Timber.d(e, "IntentManager can't start MessagingService with MESSAGE_OPENED action, app is in background.");
            } else {
                Timber.e(e, "IntentManager can't start MessagingService with MESSAGE_OPENED action.");
            }
        }
    }

    /**
     * Starts MessagingService with the START action and the given credentials.
     */
    @Override
    public void sendStart(String identifier, String password) {
        final Intent intent = new Intent(context, MessagingService.class);
        // Identifier and password travel as extras on the START intent. startService is
        // asynchronous, so this method returns before the service reads them.
        intent.putExtra("com.garvidor.library.extra.IDENTIFIER", identifier);
        intent.putExtra("com.garvidor.library.extra.PASSWORD", password);
        intent.setAction("com.garvidor.library.action.START");
        try {
            context.startService(intent);
        } catch (Exception e) {
            // Same split as in openMessage: background-start refusals are logged at debug level,
            // other failures at error level, and neither propagates.
            if (e instanceof IllegalStateException && e.getMessage().contains("background")) {
                Timber.d(e, "IntentManager can't start MessagingService with START action, app is in background.");
            } else {
                Timber.e(e, "IntentManager can't start MessagingService with START action.");
            }
        }
    }

    /**
     * Below Android O the background check just starts MessagingService with the START action;
     * from Android O on, MessagingService is bound and started in the foreground with the
     * BACKGROUND_CHECK action. Returns true if either of these succeeded.
     */
    @Override
    public boolean startBackgroundCheck(boolean fromPush) {
        // Separate flags record the bind and the foreground start, so one failing does not hide
        // the other's success.
        boolean bind_ok = false;
        boolean start_service_ok = false;
        final Intent intent = new Intent(context, MessagingService.class);
        // Below Android O there are no background start limits, so a plain startService with START
        // is used. This branch returns true as soon as startService returns and adds no FROM_PUSH
        // extra.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.setAction("com.garvidor.library.action.START");
            context.startService(intent);
            return true;

        }
        // From O on, the action becomes BACKGROUND_CHECK and the extra carries whether a push
        // triggered the check.
        intent.setAction("com.garvidor.library.action.BACKGROUND_CHECK");
        intent.putExtra("com.garvidor.library.extra.FROM_PUSH", fromPush);
        try {
            // BIND_AUTO_CREATE creates the service if it is not running, and the new
            // MessagingServiceBindHandler receives the connection callbacks. bindService returns
            // false when no binding can be made, and an exception is logged and leaves bind_ok
            // false.
            bind_ok = context.bindService(intent, new MessagingServiceBindHandler(context), Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Timber.e(e, "IntentManager can't bind with register Intent.");
        }

        try {
            // startForegroundService returns the started component, or null when the service
            // cannot be found, so only a non-null name counts as success. A service started this
            // way must call startForeground shortly afterwards.
            ComponentName name_bk = context.startForegroundService(intent);
            start_service_ok = (name_bk != null);
        } catch (Exception e) {
            // nullToEmpty lets an exception without a message fall through to the error log
            // instead of failing the contains check.
            if (e instanceof IllegalStateException && Strings.nullToEmpty(e.getMessage()).contains("background")) {
                Timber.d(e, "IntentManager can't start MessagingService with BACKGROUND_CHECK action, app is in background.");
            } else {
                Timber.e(e, "IntentManager can't start MessagingService with BACKGROUND_CHECK action.");
            }
        }

        // Example: if the bind fails (false) but the foreground start returns a component, the
        // result is true; only both attempts failing gives false.
        return bind_ok || start_service_ok;
    }

    /**
     * Sends the STOP action to MessagingService.
     */
    @Override
    public void sendStop() {
        final Intent intent = new Intent(context, MessagingService.class);
        // STOP is delivered to MessagingService as a start command through startService, not as a
        // broadcast.
        intent.setAction("com.garvidor.library.action.STOP");
        context.startService(intent);
    }

    /**
     * Broadcast disconnected event and reason code.
     */
    @Override
    public void sendDisconnected(GarvidorConnectionError error) {
        final Intent intent = new Intent("com.garvidor.library.action.DISCONNECTED");
        // Carries the disconnect reason code and, unlike the error broadcasts, the package
        // category.
        intent.putExtra("com.garvidor.library.extra.ERROR_CODE", error.getReasonCode());
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendMessageOpenedConfirmed(GarvidorMessage message) {
        final Intent intent = new Intent("com.garvidor.library.action.MESSAGE_OPENED_CONFIRMED");
        intent.addCategory(context.getPackageName());
        // Same key as in sendMessageOpened, so receivers read both broadcasts the same way.
        intent.putExtra(BuildConfig.PARCELABLE_PACKAGE, message);
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendConnecting() {
        final Intent intent = new Intent("com.garvidor.library.action.CONNECTING");
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    /**
     * Broadcasts that a message was sent or that its sending was confirmed, depending on
     * its state.
     *
     * @param message The {@link GarvidorMessage}
     */
    @Override
    public void sendMessageSent(GarvidorMessage message) {
        Intent intent;
        // The message state chooses the action. SENT_CONFIRMED maps to MESSAGE_SENT_CONFIRMED and
        // SENT maps to MESSAGE_SENT; any other state logs an error and returns without
        // broadcasting.
        switch (message.state()) {
            case "SENT_CONFIRMED":
                intent = new Intent("com.garvidor.library.action.MESSAGE_SENT_CONFIRMED");
                break;
            case "SENT":
                intent = new Intent("com.garvidor.library.action.MESSAGE_SENT");
                break;
            default:
                Timber.e("Unexpected sent message state");
                return;
        }
        // The extra and the category are added only after the switch, once a matching state has
        // produced an intent.
        intent.putExtra(BuildConfig.PARCELABLE_PACKAGE, message);
        intent.addCategory(context.getPackageName());
        SystemUtils.sendImplicitBroadcast(context, intent);
    }

    @Override
    public void sendMessageReceived(GarvidorMessage message) {
        // Received messages are broadcast with the package category and the message extra, the
        // same shape as the opened and sent events.
        final Intent intent = new Intent("com.garvidor.library.action.MESSAGE_RECEIVED");
        intent.addCategory(context.getPackageName());
        intent.putExtra(BuildConfig.PARCELABLE_PACKAGE, message);
        SystemUtils.sendImplicitBroadcast(context, intent);
    }
}
