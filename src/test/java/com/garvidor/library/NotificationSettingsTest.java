/*
 * Tests the notification settings and what a received message then shows, under Robolectric. Each
 * test starts from init, which builds a new singleton and waits until the status-bar and modal
 * notifiers are subscribed to their relays. receive turns a Smack stanza into a message through
 * the component's dbMessageFactory, hands it straight to the received-message manager's listeners,
 * and polls the shadow NotificationManager under the id's hashCode. Settings toggles write to
 * preferenceStorage on io threads, so tests wait for each stored flag or template before the next
 * toggle, and a second init shows what a new component reads back.
 */
package com.garvidor.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.provider.Settings;

import app.di.ApplicationComponentImpl;
import app.foreground.NotificationSettings;
import app.listener.MessageListener;

import com.garvidor.common.smack.extensions.PreviewText;
import com.garvidor.library.gms.GarvidorGms;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.GarvidorMessageTransformation;
import com.garvidor.library.notifications.NotificationTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** J10: the notification settings and what a received message then shows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    Host host;
    Garvidor garvidor;
    NotificationManager manager;
    PendingIntent contentIntent;

    @Before
    public void initialise() throws Exception {
        host = new Host();
        manager = host.app.getSystemService(NotificationManager.class);
        // The channel is created before init, which is given the same channel id "channel".
        manager.createNotificationChannel(new NotificationChannel("channel", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        // The factory always returns this one instance, so a posted notification's contentIntent
        // can be checked with assertEquals.
        contentIntent = PendingIntent.getActivity(host.app, 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        init();
    }

    /** A new Garvidor, and so a new component, as when the app starts again. */
    void init() throws InterruptedException {
        // Clearing the static instance makes getInstance build a new singleton and component, as
        // on a fresh app start.
        Garvidor.instance = null;
        garvidor = Garvidor.getInstance();
        garvidor.init(host.app, "channel", Collections.singletonList(GarvidorGms.INSTANCE), new InitTest.Recorder<>());
        garvidor.setNotificationIntent((message, context) -> contentIntent);
        // the modal notifier subscribes to its relay on an io thread
        NotificationSettings settings = garvidor.notificationSettings;
        // receive hands messages over directly, so both notifiers must already be listening or the
        // first message could reach neither.
        host.waitUntil(() -> settings.statusBarNotifier.relay.hasObservers() && settings.modalNotifier.modalRelay.hasObservers(), 5000);
    }

    ApplicationComponentImpl component() {
        return (ApplicationComponentImpl) garvidor.component;
    }

    /**
     * Hands XmppReceivedMessageManager's listeners what it makes of a backend stanza; returns the posted notification,
     * which is built on an io thread, or null when none is posted within 5 s.
     */
    Notification receive(String id, String subject, String preview) throws Exception {
        Message stanza = MessageBuilder.buildMessage(id)
                .from(JidCreate.from("backend@xmpp.garvidor.com/Server"))
                .to(JidCreate.from("user@push1-1.xmpp.push-gateway.example/device"))
                .setSubject(subject).setBody(preview + ", and the rest").addExtension(new PreviewText(preview)).build();
        // createIncoming builds the stored form; the state is then set to RECEIVED_CONFIRMED.
        GarvidorMessage message = GarvidorMessage.create(component().dbMessageFactory.get().createIncoming(stanza).blockingGet()
                .withState("RECEIVED_CONFIRMED"));
        // Listeners are called on the test thread, not through any connection.
        for (MessageListener listener : component().receivedMessageManagerProvider.get().listeners) listener.onMessage(message);
        // Every 20 ms the host is pumped and the notification looked up under id.hashCode(); null
        // is returned once 5 s have passed, which tests use to assert nothing was posted.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            host.pump();
            Notification posted = shadowOf(manager).getNotification(id.hashCode());
            if (posted != null || System.currentTimeMillis() > end) return posted;
        }
    }

    String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    <T> T stored(String key, Class<T> type) {
        return garvidor.preferenceStorage.getPreference(key, type).blockingGet();
    }

    /**
     * Comparing the Gson JSON of two templates compares their field values, the vibration array
     * included.
     */
    String json(NotificationTemplate template) {
        return component().gson.get().toJson(template);
    }

    @Test
    public void aReceivedMessagePostsAStatusBarNotification() throws Exception {
        // The subject becomes the title and the PreviewText becomes the text; the body's extra ",
        // and the rest" is not shown.
        Notification notification = receive("m1", "Hello", "A short preview");

        assertEquals("Hello", text(notification, Notification.EXTRA_TITLE));
        assertEquals("A short preview", text(notification, Notification.EXTRA_TEXT));
        // With no template set, the default icon, blue colour, the init channel and the registered
        // intent are used.
        assertEquals(R.drawable.ic_stat_notify_default, notification.getSmallIcon().getResId());
        assertEquals(Color.BLUE, notification.color);
        assertEquals("channel", notification.getChannelId());
        assertEquals(contentIntent, notification.contentIntent);
    }

    @Test
    public void theStatusBarNotificationIsNotBuiltOnTheThreadThatHandsOverTheMessage() throws Exception {
        List<Thread> builtOn = Collections.synchronizedList(new ArrayList<>());
        garvidor.setNotificationIntent((message, context) -> {
            // The factory runs while the notification is built, so the thread recorded here is the
            // building thread.
            builtOn.add(Thread.currentThread());
            return contentIntent;
        });

        assertNotNull(receive("m1", "Hello", "A short preview"));
        assertNotEquals(Thread.currentThread(), builtOn.get(0));
    }

    @Test
    public void aNotificationThatFailsDoesNotStopTheNextOnes() throws Exception {
        declare(Manifest.permission.SYSTEM_ALERT_WINDOW);
        // init runs again after declaring, so the new instance sees the permission.
        init();
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(garvidor.enableModalNotification());
        // the app's transformation leaves one message without a preview text, so its notifications fail
        garvidor.setMessageTransformation(new GarvidorMessageTransformation() {
            @Override
            public Model transform(Model model) {
                // Only m1's body, "no preview, and the rest", matches, so only its preview text is
                // cleared.
                if (model.body.startsWith("no preview")) model.previewText = null;
                return model;
            }
        });
        assertNull(receive("m1", "Dropped", "no preview"));

        Notification next = receive("m2", "Hello", "A short preview");
        assertNotNull(next);
        assertEquals("Hello", text(next, Notification.EXTRA_TITLE));
        // The dialog comes from m2; the failed m1 did not stop the modal notifier either.
        host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("Hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void disablingOrPausingStopsTheNextNotificationAndTheFlagsPersist() throws Exception {
        garvidor.disableNotifications();
        assertNull(receive("m1", "", "one"));
        // each write runs on its own io thread: let it land before the next toggle
        waitForStoredFlag("push_show", false);
        garvidor.enableNotifications();
        waitForStoredFlag("push_show", true);
        garvidor.pauseNotifications();
        // Pausing keeps notifications enabled; only the resumed flag turns false.
        assertTrue(garvidor.isNotificationsEnabled());
        assertFalse(garvidor.isNotificationsResumed());
        assertNull(receive("m2", "", "two"));
        garvidor.resumeNotifications();
        assertNotNull(receive("m3", "", "three"));

        // Turning off only the status bar suppresses the next message while leaving the enabled
        // and resumed flags true.
        garvidor.disableStatusBarNotification();
        assertNull(receive("m4", "", "four"));
        assertTrue(garvidor.isNotificationsEnabled() && garvidor.isNotificationsResumed());

        garvidor.disableNotifications();
        waitForStoredFlag("push_show", false);
        // Both writes must land before init, or the new component could read the older values.
        waitForStoredFlag("STATUSBAR", false);
        init();
        assertFalse(garvidor.isNotificationsEnabled());
        assertFalse(garvidor.isStatusBarNotificationEnabled());
        // The resumed flag is true after a restart, consistent with the earlier resume.
        assertTrue(garvidor.isNotificationsResumed());
    }

    void waitForStoredFlag(String key, boolean expected) throws InterruptedException {
        // A flag not yet written reads as null, which Boolean.valueOf(expected).equals treats as a
        // mismatch.
        host.waitUntil(() -> Boolean.valueOf(expected).equals(stored(key, Boolean.class)), 5000);
    }

    NotificationTemplate template(boolean sound, boolean vibration) {
        // Only the sound and vibration flags vary, so waitForStored can tell each toggle's effect
        // apart.
        return NotificationTemplate.builder().title("From the template").iconId(android.R.drawable.ic_dialog_email)
                .circleColor(Color.RED).ledColor(Color.GREEN).vibrationPattern(new long[]{0, 500})
                .useAttachmentPreviewAsLargeIcon(false).soundEnabled(sound).vibrationEnabled(vibration).build();
    }

    /** The next toggle reads the in-memory template, which is set just after the write lands: wait for both. */
    void waitForStored(NotificationTemplate expected) throws InterruptedException {
        host.waitUntil(() -> json(expected).equals(json(stored("PUSH", NotificationTemplate.class)))
                && json(expected).equals(json(garvidor.notificationSettings.template)), 5000);
    }

    @Test
    public void theTemplateIsStoredUpdatesTheChannelAndSoundOrVibrationChangeOnlyTheirFlag() throws Exception {
        garvidor.setNotificationTemplate(template(true, true));
        // The channel is checked without waiting, so setNotificationTemplate applies the vibration
        // pattern and LED colour before it returns.
        NotificationChannel channel = manager.getNotificationChannel("channel");
        assertArrayEquals(new long[]{0, 500}, channel.getVibrationPattern());
        assertEquals(Color.GREEN, channel.getLightColor());
        waitForStored(template(true, true));

        garvidor.disableSound();
        waitForStored(template(false, true));
        garvidor.disableVibration();
        waitForStored(template(false, false));
        // the channel is updated after the template is stored
        host.waitUntil(() -> !manager.getNotificationChannel("channel").shouldVibrate(), 5000);
        garvidor.enableVibration();
        waitForStored(template(false, true));
        // Turning vibration back on is also applied to the channel asynchronously.
        host.waitUntil(() -> manager.getNotificationChannel("channel").shouldVibrate(), 5000);
        garvidor.enableSound();
        waitForStored(template(true, true));

        init(); // the stored template reaches a new component's notifications
        Notification notification = receive("m1", "", "preview");
        assertEquals("From the template", text(notification, Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.ic_dialog_email, notification.getSmallIcon().getResId());
        // The template's circleColor becomes the notification's colour, and its title and icon
        // replace the defaults.
        assertEquals(Color.RED, notification.color);
    }

    void declare(String permission) {
        // Only requestedPermissions grows; no grant flags are added, so the permission is declared
        // without a granted flag.
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        List<String> declared = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        declared.add(permission);
        info.requestedPermissions = declared.toArray(new String[0]);
    }

    @Test
    public void theModalNeedsTheDeclaredPermissionAndTheOverlayThenShowsTheMessage() throws Exception {
        // Without the declaration, enabling fails and no settings screen is checked.
        assertFalse(garvidor.enableModalNotification());
        declare(Manifest.permission.SYSTEM_ALERT_WINDOW);
        init();
        assertFalse(garvidor.enableModalNotification());
        // With the permission declared but overlays not allowed, enabling fails and starts the
        // overlay-permission settings screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).getNextStartedActivity().getAction());
        assertFalse(garvidor.isModalNotificationEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(garvidor.enableModalNotification());
        // Once overlays are allowed, the message's subject and preview text become the dialog's
        // title and message.
        receive("m1", "Hello", "A short preview");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hello", shadowOf(dialog).getTitle().toString());
        assertEquals("A short preview", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void setAppKeyOverridesTheManifestKeyOnlyWith32Characters() throws Exception {
        String key = "ffffffffffffffffffffffffffffffff";
        garvidor.setAppKey(key);
        assertEquals(key, garvidor.appConfig.getAppKey());
        // A 16-character key is rejected and the 32-character key stays in appConfig.
        assertThrows(IllegalArgumentException.class, () -> garvidor.setAppKey("0123456789abcdef"));
        assertEquals(key, garvidor.appConfig.getAppKey());
        // setSenderId throws for "1234"; only the exception type RuntimeException is checked.
        assertThrows(RuntimeException.class, () -> garvidor.setSenderId("1234"));
    }
}
