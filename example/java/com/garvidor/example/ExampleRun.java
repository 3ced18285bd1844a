/*
 * Drives one whole session as a JUnit test under Robolectric: a new user, start, a message from
 * the backend, opening it, a reply and stop. After each library call, waitFor delivers
 * started-service intents to a MessagingService built by Robolectric and idles the main looper
 * until ExampleReceiver records the expected callback, so the steps happen in order. Nothing is
 * asserted: an event that never comes only prints a line after 30 s, and the run goes on.
 */
package com.garvidor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.garvidor.library.Garvidor;
import com.garvidor.library.MessagingService;
import com.garvidor.library.interfaces.Callback;
import com.garvidor.library.interfaces.RecoverableErrorCallback;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The example's run under Robolectric, which stands in for Android: the app sets a user, starts,
 * gets a message from the backend stand-in, opens it, replies and stops. It prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessagingService> service;
    /**
     * Start ids keep rising across every service instance the run creates and are never reset.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        Garvidor garvidor = Garvidor.getInstance();
        // The timestamp makes the user name new on every run.
        String user = "example-" + System.currentTimeMillis();
        // Every notification the library shows gets an immutable ACTION_VIEW activity intent;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        garvidor.setUser(user, "example-password").setNotificationIntent((message, context) ->
                PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
        garvidor.start(new RecoverableErrorCallback<Boolean>() {
            @Override
            public void success(Boolean response) {
                System.out.println("start: " + response);
            }

            @Override
            public void warning(Throwable recoverableError) {
                System.out.println("start warning: " + recoverableError);
            }

            @Override
            public void failure(Throwable irrecoverableError) {
                System.out.println("start failed: " + irrecoverableError);
            }
        });
        // Waiting for onConnected first means the backend's message is sent only once the
        // connection is up.
        waitFor("onConnected");

        String sent = askBackendToSend(user, "Hello from the backend");
        System.out.println("backend sent: " + sent);
        waitFor("onMessageReceived");

        // Relies on lastReceived having been set; if the wait above timed out it is still null and
        // this throws.
        garvidor.notifyMessageOpened(ExampleReceiver.lastReceived.id());
        waitFor("onMessageOpened");

        garvidor.sendMessage(null, "Thanks, got it", null, printing("sendMessage"));
        waitFor("onMessageSent");

        garvidor.stop(printing("stop"));
        // onDisconnected is the last event the run waits for.
        waitFor("onDisconnected");
    }

    /**
     * Builds a callback that labels its printed outcome with the call's name.
     */
    private static Callback<Boolean> printing(String call) {
        return new Callback<Boolean>() {
            @Override
            public void success(Boolean response) {
                System.out.println(call + ": " + response);
            }

            @Override
            public void failure(Throwable irrecoverableError) {
                System.out.println(call + " failed: " + irrecoverableError);
            }
        };
    }

    /** Android's part: delivers the started-service intents and runs the main thread, until the receiver hears the event. */
    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!ExampleReceiver.heard.contains(event) && System.currentTimeMillis() < end) {
            // A service that called stopSelf is destroyed and dropped, so the next started intent
            // creates a fresh instance, as Android would.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent intent;
            // Each queued startService intent goes to the single live service instance, with a new
            // start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(MessagingService.class).create();
                }
                service.get().onStartCommand(intent, 0, ++startId);
            }
            // Runs the tasks posted to the main thread, such as the receiver's broadcasts. The
            // sleep gives background threads time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!ExampleReceiver.heard.contains(event)) {
            System.out.println("no " + event + " within 30 s");
        }
    }

    /** Asks the backend stand-in to send the user a message (its test-control endpoint). */
    private static String askBackendToSend(String user, String body) throws Exception {
        String json = "{\"to\":\"" + user + "\",\"body\":\"" + body + "\"}";
        Request request = new Request.Builder()
                .url("https://mobile.pushservice.example/test/send")
                .post(RequestBody.create(json, MediaType.get("application/json")))
                .build();
        // The call blocks, and the try closes the response. The body text is returned whatever the
        // HTTP status, since OkHttp's execute does not throw on error codes.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
