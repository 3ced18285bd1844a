/*
 * Drives the library's push handling through a Robolectric-built GarvidorFirebaseMessagingService,
 * against the backend that StandIn reaches. That backend's test endpoints inject XMPP messages and
 * expose the request log and user list that the checks read. Each test starts from a fresh
 * Garvidor singleton and Host. Most tests first register, connect and stop a user, so the device
 * is offline when the push arrives. A wake-up push must bring the service into the foreground,
 * fetch the waiting message and release the bind. A push without the wake key must change nothing.
 * A new token must reach the backend when Play Services are shadowed as present, and must only be
 * cached when they are not.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkManager;

import app.manager.UserManager;

import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.gms.GarvidorFirebaseMessagingService;
import com.garvidor.library.push.models.PushPlatformToken;
import com.garvidor.library.push.models.PushPlatformType;
import com.garvidor.library.util.SystemUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Play services present: available, and the security provider installs. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Robolectric calls this instead of GoogleApiAvailability.isGooglePlayServicesAvailable in
         * tests that list this shadow, so the library sees Play Services as present.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(ProviderInstaller.class)
    public static class ProviderInstalled {
        /**
         * Replaces ProviderInstaller.installIfNeeded with a no-op, so installing the security
         * provider succeeds.
         */
        @Implementation
        protected static void installIfNeeded(Context context) {
        }
    }

    /**
     * nanoTime makes the identifier new for each test instance, so the backend, whose users live
     * on between tests, never hands back a user from an earlier test.
     */
    final String identifier = "push-" + System.nanoTime();
    Garvidor garvidor;
    Host host;
    GarvidorFirebaseMessagingService fcm;

    @Before
    public void freshInstance() {
        // Clears the singleton, so getInstance builds a new Garvidor instead of returning the one
        // an earlier test configured.
        Garvidor.instance = null;
        garvidor = Garvidor.getInstance();
        host = new Host();
        host.init(garvidor);
        // FLAG_IMMUTABLE is given because Android 12 and later require a PendingIntent to state
        // its mutability.
        garvidor.setNotificationIntent((message, context) ->
                PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Runs the service's onCreate through Robolectric, so the test can call its FCM callbacks
        // directly.
        fcm = Robolectric.buildService(GarvidorFirebaseMessagingService.class).create().get();
    }

    /** A user registered by a start, then stopped; returns its stand-in idUser. */
    int registerAndStop() throws Exception {
        garvidor.setUser(identifier, "secret");
        garvidor.start(new StartStopTest.Result());
        host.waitUntil(() -> host.receiver.events.contains("onConnected"), 20000);
        garvidor.stop(new InitTest.Recorder<>());
        // onDisconnected comes before the XMPP connection has closed; a message sent before that reaches the old session
        host.waitUntil(() -> host.receiver.events.contains("onDisconnected 7") && host.service == null
                && !garvidor.coreService.isConnected(), 10000);
        // Drops the events of the start and stop, so later checks see only what the push causes.
        host.receiver.events.clear();
        // The quotes around the identifier make it match only as a whole JSON string: push-12 does
        // not match an entry for push-123.
        return StandIn.find("/test/users", '"' + identifier + '"').get(0).getAsJsonObject().get("idUser").getAsInt();
    }

    /** The user as stored, not as UserManager holds it. */
    User stored() {
        return new UserManager(garvidor.preferenceStorage).loadUser().blockingGet();
    }

    static RemoteMessage push(String key) {
        Bundle data = new Bundle();
        data.putString(key, "1");
        // A RemoteMessage built from this Bundle has the one key as its only data entry.
        return new RemoteMessage(data);
    }

    @Test
    public void aWakeUpChecksForMessagesInTheForeground() throws Exception {
        registerAndStop();
        // Sent while the device is disconnected, so only a reconnect set off by the wake-up can
        // deliver it.
        StandIn.call("/test/send", "{\"to\":\"" + identifier + "\",\"body\":\"waiting\"}");

        fcm.onMessageReceived(push(Garvidor.KEY_GARVIDOR_WAKEUP));
        // The notification is captured now, while the service still exists and is in the
        // foreground.
        host.waitUntil(() -> host.service != null && shadowOf(host.service).getLastForegroundNotification() != null, 10000);
        Notification foreground = shadowOf(host.service).getLastForegroundNotification();
        // foreground ends a second after the last message; the bind made by the wake-up is then released
        host.waitUntil(() -> host.receiver.events.contains("onMessageReceived") && shadowOf(host.service).isForegroundStopped()
                && !shadowOf(host.app).getUnboundServiceConnections().isEmpty(), 25000);

        assertEquals(host.app.getString(R.string.garvidor_notification_title_checking_for_messages),
                foreground.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(host.delivered.get(host.delivered.size() - 1).getBooleanExtra("com.garvidor.library.extra.FROM_PUSH", false));
        assertEquals("waiting", host.receiver.messages.get(0).body());
        assertTrue(host.receiver.events.contains("onConnected"));
        // Stops the connection that the wake-up opened, so no service outlives the test.
        garvidor.stop(new InitTest.Recorder<>());
        host.waitUntil(() -> host.service == null, 10000);
    }

    @Test
    public void aMessageWithoutTheWakeKeyChangesNothing() throws Exception {
        // A stored user, but no start, so a wrongly handled push would have a user to act on.
        garvidor.userManager.saveUser(new User(identifier, "secret")).blockingGet();

        fcm.onMessageReceived(push("other"));
        host.pump();

        assertTrue(host.delivered.isEmpty());
        // Nothing may have been posted to the NotificationManager either.
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    @Config(shadows = {PlayServicesPresent.class, ProviderInstalled.class})
    public void aRefreshedTokenReachesTheBackend() throws Exception {
        int idUser = registerAndStop();

        fcm.onNewToken("token-" + identifier);
        // Waits on the persisted flag rather than on the request log, so the checks below run only
        // after the library has recorded the upload.
        host.waitUntil(() -> stored().getPushTokenSentToServer(), 10000);

        // The closing quote after the id ends the path match, so with idUser 1 a PATCH to
        // /v1/users/12 is not picked up. The token text selects this test's request.
        JsonObject patch = StandIn.find("/test/requests", "\"PATCH\"", "/v1/users/" + idUser + "\"", "token-" + identifier).get(0).getAsJsonObject();
        // The body is compared as raw text, so field order and any extra field also fail the
        // check.
        assertEquals("{\"token\":\"token-" + identifier + "\",\"platform\":1}", patch.get("body").getAsString());
        // The PATCH must carry, as a Bearer header, the access token the library holds now.
        assertEquals("Bearer " + garvidor.userManager.loadUser().blockingGet().getAccessToken(), patch.get("authorization").getAsString());
        assertEquals(200, patch.get("status").getAsInt());
        assertEquals("token-" + identifier, stored().getPushToken().getPushToken());
        // The upload went through WorkManager as exactly one unique work named UpdatePushToken.
        assertEquals(1, WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("UpdatePushToken").get().size());
    }

    @Test
    public void withoutPlayServicesARefreshedTokenIsOnlyCached() throws Exception {
        int idUser = registerAndStop();

        fcm.onNewToken("token-" + identifier);
        host.pump();

        // The token is cached for GMS. The one-second timeout turns a token that never arrives
        // into a failure instead of a hang.
        assertEquals("token-" + identifier, garvidor.pushPlatformManager.getToken(PushPlatformType.GMS)
                .timeout(1, TimeUnit.SECONDS).blockingGet().getPushToken());
        assertTrue(WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("UpdatePushToken").get().isEmpty());
        assertTrue(StandIn.find("/test/requests", "\"PATCH\"", "/v1/users/" + idUser + "\"").isEmpty());
    }

    @Test
    public void noAvailablePlatformIsReportedAsAnElectionFailure() {
        // Reports itself unavailable, and its token Single never emits, so the election can only
        // fail.
        IGarvidorMobileServicesAdapter unavailable = new IGarvidorMobileServicesAdapter() {
            @Override public void init() { }
            @Override public void checkRequirements(SystemUtils systemUtils) { }
            @Override public void installSecurityProvider(Context context) { }
            @Override public PushPlatformType getPushPlatformType() { return PushPlatformType.GMS; }
            @Override public Single<Boolean> isAvailable(Context context) { return Single.just(false); }
            @Override public Single<PushPlatformToken> getPushServiceToken(Context context) { return Single.never(); }
        };
        Garvidor.instance = null;
        garvidor = Garvidor.getInstance();
        // Initialised with this adapter as its only one.
        garvidor.init(host.app, "channel", Collections.singletonList(unavailable), new InitTest.Recorder<>());
        InitTest.Recorder<PushPlatformType> election = new InitTest.Recorder<>();
        garvidor.setPushPlatformElectionCallback(election);

        // blockingGet returns the error that the election ended with.
        Throwable e = garvidor.pushPlatformManager.electAvailableAdapter().blockingGet();

        // The message prints e, so a failed check names the null or other error it got.
        assertTrue(String.valueOf(e), e instanceof NoSuchElementException);
        // The callback must have received this same error object once, and no other failure.
        assertEquals(Collections.singletonList(e), election.failures);
    }
}
