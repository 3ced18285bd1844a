package com.garvidor.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.garvidor.library.exceptions.GarvidorAuthenticationError;
import com.garvidor.library.gms.GarvidorGms;
import com.garvidor.library.exceptions.PushServicesException;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.stubs.keystore.InMemoryAndroidKeyStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part under Robolectric: what an app's manifest declares and what Android does for the
 * library (delivering started-service intents to MessagingService, broadcasts to the app's receiver,
 * main-thread work). Build it before {@code Garvidor.init}.
 */
public final class Host {

    public static final String APP_KEY = "0123456789abcdef0123456789abcdef";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Receiver receiver = new Receiver();
    /** Every intent delivered to MessagingService, in order. */
    public final List<Intent> delivered = new ArrayList<>();
    public MessagingService service;
    private ServiceController<MessagingService> controller = nextService();
    private int startId;

    public Host() {
        this(APP_KEY);
    }

    /** The app's manifest: app key meta-data, granted permissions, a receiver for the library's actions. */
    public Host(String appKey) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        Bundle metaData = new Bundle();
        metaData.putString("com.garvidor.library.APP_KEY", appKey);
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // The manifest's uses-permission already answer PackageManager.checkPermission; this covers Context's.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"CONNECTING", "CONNECTED", "DISCONNECTED", "NETWORK_ERROR", "INVALID_LIBRARY",
                "PUSH_SERVICE_ERROR", "MESSAGE_RECEIVED", "MESSAGE_OPENED", "MESSAGE_OPENED_CONFIRMED", "MESSAGE_SENT",
                "MESSAGE_SENT_CONFIRMED"}) {
            filter.addAction("com.garvidor.library.action." + action);
        }
        filter.addCategory(app.getPackageName());
        // Declared for queryBroadcastReceivers; the explicit broadcasts then reach the registered instance.
        ComponentName name = new ComponentName(app, Receiver.class);
        packageManager.addReceiverIfNotPresent(name);
        packageManager.addIntentFilterForReceiver(name, filter);
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        InMemoryAndroidKeyStore.install();
        InMemoryAndroidKeyStore.wipe();
        // A validated network (WorkManager's CONNECTED constraint asks for it), and what work-runtime's
        // startup initializer does in an app, afresh for this application.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork()))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
    }

    /** What the app does before it uses the library: creates the notification channel "channel", then init. */
    public void init(Garvidor garvidor) {
        app.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("channel", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        garvidor.init(app, "channel", Collections.singletonList(GarvidorGms.INSTANCE), new InitTest.Recorder<>());
    }

    /**
     * Delivers the started-service intents (Robolectric records bindService's among them) to one
     * living MessagingService (created on demand, destroyed once it stopped itself), then runs the
     * main looper's pending work.
     */
    public void pump() {
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            controller = nextService();
            service = null;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!MessagingService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = controller.create().get();
            delivered.add(intent);
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next MessagingService, not yet created: bindService hands out its binder, as Android would. */
    private ServiceController<MessagingService> nextService() {
        ServiceController<MessagingService> next = Robolectric.buildService(MessagingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagingService.class), next.get().binder);
        return next;
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; receiver saw " + receiver.events);
            Thread.sleep(20);
        }
    }

    /** The app's receiver: records each callback as "name[ detail]". */
    public static class Receiver extends GarvidorTwoWayReceiver {
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public final List<GarvidorMessage> messages = Collections.synchronizedList(new ArrayList<>());

        @Override public void onConnected(Context context) { events.add("onConnected"); }
        @Override public void onConnecting(Context context) { events.add("onConnecting"); }
        @Override public void onDisconnected(int code, Context context) { events.add("onDisconnected " + code); }
        @Override public void onPushServicesError(PushServicesException e, Context context) { events.add("onPushServicesError " + e.getReasonCode()); }
        @Override public void onRegistrationFailed(GarvidorAuthenticationError e, Context context) { events.add("onRegistrationFailed " + e.getReasonCode()); }
        @Override public void onMessageReceived(GarvidorMessage m, Context context) { message("onMessageReceived", m); }
        @Override public void onMessageOpened(GarvidorMessage m, Context context) { message("onMessageOpened", m); }
        @Override public void onMessageOpenedConfirmed(GarvidorMessage m, Context context) { message("onMessageOpenedConfirmed", m); }
        @Override public void onMessageSent(GarvidorMessage m, Context context) { message("onMessageSent", m); }
        @Override public void onMessageSentConfirmed(GarvidorMessage m, Context context) { message("onMessageSentConfirmed", m); }

        private void message(String name, GarvidorMessage m) {
            messages.add(m);
            events.add(name);
        }
    }
}
