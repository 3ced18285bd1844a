/*
 * Runs the library's start and stop under Robolectric against the backend that StandIn reaches.
 * Each outcome is checked through the Host's recorded events, the backend's request log and user
 * list, and the library's stored preferences. A fresh Garvidor singleton is made before each test.
 * The start helper builds a Host for a given app key, sets a user and a notification intent, and
 * calls Garvidor.start. The failing cases use a stored XMPP port that nothing listens on, a
 * two-character password, an unknown app key, or a notification channel that was never created.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import app.xmpp.XmppConnectionManager;

import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.exceptions.SystemConfigurationException;
import com.garvidor.library.interfaces.RecoverableErrorCallback;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    /**
     * Recoverable warnings are ignored here; the tests read only the success and failure outcomes.
     */
    static class Result extends InitTest.Recorder<Boolean> implements RecoverableErrorCallback<Boolean> {
        @Override
        public void warning(Throwable recoverableError) {
        }
    }

    /**
     * Unique for each test instance, so each test registers a user the backend has not seen
     * before.
     */
    final String identifier = "j2-" + System.nanoTime();
    Garvidor garvidor;
    Host host;

    @Before
    public void freshInstance() {
        // Clears the singleton, so getInstance builds a new Garvidor.
        Garvidor.instance = null;
        garvidor = Garvidor.getInstance();
    }

    Result start(String appKey, String password) {
        // A new Host per call lets a test pick the app key, including one the backend does not
        // know.
        host = new Host(appKey);
        host.init(garvidor);
        Result result = new Result();
        // setUser returns the instance, so the notification intent is set on the same object
        // before start.
        garvidor.setUser(identifier, password).setNotificationIntent((message, context) ->
                PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        garvidor.start(result);
        return result;
    }

    @Test
    public void startRegistersLogsInAndConnects() throws Exception {
        Result result = start(Host.APP_KEY, "secret");
        host.waitUntil(() -> garvidor.isRunning() && host.receiver.events.contains("onConnected"), 20000);

        // start reported success exactly once.
        assertEquals(Collections.singletonList(Boolean.TRUE), result.successes);
        // The receiver saw exactly these two events, in this order.
        assertEquals(Arrays.asList("onConnecting", "onConnected"), host.receiver.events);
        JsonObject user = StandIn.find("/test/users", '"' + identifier + '"').get(0).getAsJsonObject();
        // The backend answers 201 only for a newly created user and 200 for a known one, so this
        // shows a single fresh registration.
        assertEquals(1, StandIn.find("/test/requests", "/v1/apps/" + Host.APP_KEY + "/sessions", identifier, "\"status\":201").size());
        // The quoted /oauth matches the path field exactly. user<id>- is the prefix of the
        // client_id the backend issues, so for idUser 3 it matches user3-5 but not user31-6.
        assertEquals(1, StandIn.find("/test/requests", "\"/oauth\"", "user" + user.get("idUser").getAsInt() + "-", "\"status\":200").size());
        assertEquals(identifier, garvidor.preferenceStorage.getPreference("USER_IDENTIFIER", String.class).blockingGet());
        // The backend places every user in app 1 of customer 1, which gives this domain.
        assertEquals("push1-1.xmpp.push-gateway.example",
                garvidor.preferenceStorage.getPreference("DOMAIN", BrandDomain.class).blockingGet().getDomain());
    }

    @Test
    public void stopDisconnects() throws Exception {
        start(Host.APP_KEY, "secret");
        host.waitUntil(() -> host.receiver.events.contains("onConnected"), 20000);

        garvidor.stop(new InitTest.Recorder<>());
        // Both the code-7 disconnect report and isRunning turning false must hold before the
        // service reference is checked.
        host.waitUntil(() -> host.receiver.events.contains("onDisconnected 7") && !garvidor.isRunning(), 10000);

        assertTrue(host.service == null);
    }

    /** Connects once, stops, then stores the brand domain with a port where no XMPP server listens; returns the right one. */
    BrandDomain stopAndBreakTheDomain() throws Exception {
        start(Host.APP_KEY, "secret");
        host.waitUntil(() -> host.receiver.events.contains("onConnected"), 20000);
        garvidor.stop(new InitTest.Recorder<>());
        host.waitUntil(() -> host.receiver.events.contains("onDisconnected 7") && !garvidor.isRunning(), 10000);
        BrandDomain domain = garvidor.cacheManager.getDomain().blockingGet();
        // Keeps the hostname and domain and changes only the port, to 1. blockingGet makes the
        // write finish before the next start reads it.
        garvidor.cacheManager.setDomain(new BrandDomain(domain.getHostname(), 1, domain.getDomain())).blockingGet();
        return domain;
    }

    @Test
    public void everyFailedConnectIsReportedAndStopsTheService() throws Exception {
        stopAndBreakTheDomain();

        // Two rounds show that a failed connect leaves the library able to start again and fail
        // the same way.
        for (int attempt = 1; attempt <= 2; attempt++) {
            garvidor.start(new Result());
            // A copy of attempt, because the lambda needs an effectively final value. On the
            // second round, the wait needs two code-3 reports.
            int reports = attempt;
            // The count must equal the round number, so each start adds one report, and the
            // service must be gone again.
            host.waitUntil(() -> Collections.frequency(host.receiver.events, "onDisconnected 3") == reports && host.service == null, 20000);
        }
    }

    @Test
    public void aConnectAfterAFailedOneConnects() throws Exception {
        BrandDomain domain = stopAndBreakTheDomain();
        // Uses the connection manager directly, without Garvidor.start.
        XmppConnectionManager manager = garvidor.coreService;

        manager.connect();
        // Waits until the failed attempt is over, and not only reported, before the domain is
        // restored.
        host.waitUntil(() -> host.receiver.events.contains("onDisconnected 3") && !manager.connecting, 20000);
        garvidor.cacheManager.setDomain(domain).blockingGet();
        manager.connect();
        // A success here shows that the failed attempt left no state that blocks a new connect.
        host.waitUntil(manager::isConnected, 20000);

        // Disconnects and waits, so no XMPP session stays open after the test.
        manager.disconnect().blockingAwait();
    }

    @Test
    public void aServiceStartWithoutGarvidorStartReadsTheManifestAppKey() throws Exception {
        host = new Host();
        host.init(garvidor);
        // as when the system restarts the service: Garvidor.start (which caches the key) never ran
        garvidor.serviceController.sendStart(identifier, "secret");

        // Reaching onConnected shows that the app key was found without Garvidor.start.
        host.waitUntil(() -> host.receiver.events.contains("onConnected"), 20000);
    }

    @Test
    public void aTwoCharacterPasswordFailsWithoutStarting() throws Exception {
        Result result = start(Host.APP_KEY, "ab");
        host.pump();

        assertTrue(result.successes.isEmpty());
        assertTrue(result.failures.get(0) instanceof LibraryConfigurationException);
        assertTrue(host.delivered.isEmpty());
    }

    @Test
    public void aChannelNotCreatedYetIsAConfigurationProblem() {
        host = new Host();
        host.init(garvidor);

        SystemConfigurationException e = assertThrows(SystemConfigurationException.class,
                () -> garvidor.systemUtils.checkNotificationChannelEnabled(host.app, "not-created"));
        assertEquals(107, e.getReasonCode());
    }

    @Test
    public void anUnknownAppKeyReportsTheRegistrationFailure() throws Exception {
        // Thirty-two hex digits like a real key, but not the backend's default key, so
        // registration gets 404 Application not found.
        start("ffffffffffffffffffffffffffffffff", "secret");
        // The library reports the backend's 404 as this registration failure.
        host.waitUntil(() -> host.receiver.events.contains("onRegistrationFailed 24041"), 20000);

        assertFalse(garvidor.isRunning());
    }
}
