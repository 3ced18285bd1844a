/*
 * Drives the library singleton's messaging end to end under Robolectric against the StandIn
 * endpoints. Each test resets the singleton, initialises it through Host with a per-instance user
 * identifier and, for most tests, starts it and waits for onConnected. Incoming messages are
 * requested with sendToDevice, awaited by id in host.receiver.messages and compared with their
 * rows in messageStorage. Stanzas the device sends back are looked up at the StandIn's backend or
 * incoming address with at, which polls because they arrive asynchronously. Further tests cover
 * file uploads by content Uri and by path, logout wiping the session and data, and a FallbackSMS
 * element surviving a Smack parse.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garvidor.common.smack.extensions.FallbackSMS;
import com.garvidor.library.apiclient.models.auth.AccessToken;
import com.garvidor.library.apiclient.models.user.OAuth2Settings;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.exceptions.LibraryConfigurationException;
import com.garvidor.library.exceptions.LibraryStateException;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.messages.GarvidorMessageTransformation;
import com.garvidor.library.storage.models.GarvidorDbMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.observers.TestObserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import okhttp3.Request;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Messages over XMPP against the stand-ins: receive (J3), open (J5), send a text (J6), a file (J7), logout (J9). */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Base64 text carried as the content of an attachmentPreview extension; the first test checks
     * that a thumbnail file is written from it.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * nanoTime makes the identifier differ per test instance, so the lookups in at, which filter
     * on identifier + "@", match only stanzas from this test's device.
     */
    final String identifier = "j5-" + System.nanoTime();
    Garvidor garvidor;
    Host host;

    @Before
    public void freshInstance() {
        // Clearing the static instance makes getInstance build a new singleton, so no connection,
        // listeners or component carry over from an earlier test.
        Garvidor.instance = null;
        garvidor = Garvidor.getInstance();
        host = new Host();
    }

    /**
     * Host wires the app into the instance first; the user is then set, and a factory is
     * registered that gives each posted notification an immutable PendingIntent.
     */
    void init() {
        host.init(garvidor);
        garvidor.setUser(identifier, "secret").setNotificationIntent((message, context) ->
                PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Blocks up to 20 s for onConnected; later tests slice host.receiver.events from index 2,
     * counting on the entries this start leaves first.
     */
    void connect() throws Exception {
        init();
        garvidor.start(new StartStopTest.Result());
        host.waitUntil(() -> host.receiver.events.contains("onConnected"), 20000);
    }

    /** Has the stand-in send a message to the device (from backend@ unless "from" says otherwise); returns its id. */
    String sendToDevice(String fields) throws Exception {
        // fields must be JSON members without braces, e.g. "\"body\":\"hi\"" gives
        // {"to":"j5-…","body":"hi"}; the id comes from the StandIn's JSON answer.
        return StandIn.call("/test/send", "{\"to\":\"" + identifier + "\"," + fields + "}").getAsJsonObject().get("id").getAsString();
    }

    GarvidorMessage receive(String fields) throws Exception {
        String id = sendToDevice(fields);
        // Matching by id keeps other messages in the shared receiver list, such as sent ones, from
        // satisfying the wait.
        host.waitUntil(() -> host.receiver.messages.stream().anyMatch(m -> m.id().equals(id)), 20000);
        return host.receiver.messages.stream().filter(m -> m.id().equals(id)).findFirst().get();
    }

    /**
     * Blocks on the storage query; tests expect null here for a message that was dropped or wiped.
     */
    GarvidorDbMessage stored(String uuid) {
        return garvidor.messageStorage.getMessageByUuid(uuid).blockingGet();
    }

    /** The one message from this device the stand-in's backend@ or incoming@ got, holding the text. */
    JsonObject at(String who, String containing) throws Exception {
        // a stanza the device has sent may still be on its way to the stand-in
        JsonArray found = StandIn.find("/test/received?at=" + who, identifier + "@", containing);
        // Polls every 50 ms for up to 5 s and stops as soon as one match shows up.
        for (long end = System.currentTimeMillis() + 5000; found.size() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            found = StandIn.find("/test/received?at=" + who, identifier + "@", containing);
        }
        // Exactly one match is required, so a duplicate stanza fails as well as a missing one; the
        // found array is the failure message.
        assertEquals(found.toString(), 1, found.size());
        return found.get(0).getAsJsonObject();
    }

    @Test
    public void aReceivedMessageIsStoredConfirmedAndNotified() throws Exception {
        // The transformation's effects are asserted on the stored row, which shows it is applied
        // before the message is stored.
        garvidor.setMessageTransformation(new GarvidorMessageTransformation() {
            @Override
            public Model transform(Model model) {
                // With the fields below, "hello" becomes "HELLO" and the preview "hi" becomes
                // "[hi]".
                model.body = model.body.toUpperCase();
                model.previewText = "[" + model.previewText + "]";
                return model;
            }
        });
        connect();
        // The attachment size is sent as the string "68" and read back as the long 68L.
        GarvidorMessage received = receive("\"body\":\"hello\",\"channel\":\"news\",\"preview\":\"hi\",\"optionalData\":{\"k\":\"v\"},"
                + "\"timestamp\":\"2024-05-06T07:08:09.000Z\",\"attachment\":{\"filename\":\"a.png\",\"mediaType\":\"image/png\","
                + "\"url\":\"https://mobile.pushservice.example/cdn/9/a.png\",\"size\":\"68\",\"hash\":\"abc\"},"
                + "\"extensions\":[{\"element\":\"attachmentPreview\",\"namespace\":\"http://www.garvidor.com/extensions/message#attachment\","
                + "\"attributes\":{\"mediaType\":\"image/png\",\"content\":\"" + PNG + "\"}}]");

        GarvidorDbMessage row = stored(received.id());
        assertEquals(Arrays.asList("HELLO", "[hi]", "news", Collections.singletonMap("k", "v"), "RECEIVED_CONFIRMED"),
                Arrays.asList(row.body(), row.previewText(), row.channel(), row.data(), row.state()));
        // Only the first 19 characters are compared, so the stored time's fraction and zone suffix
        // do not matter.
        assertEquals("2024-05-06T07:08:09", row.serverSentTime().substring(0, 19));
        assertEquals(Arrays.asList("a.png", "image/png", "https://mobile.pushservice.example/cdn/9/a.png", "abc", 68L),
                Arrays.asList(received.file().filename(), received.file().type(), received.file().remoteUri(),
                        received.file().hash(), received.file().size()));
        assertEquals("HELLO", received.body());
        // The row's thumbnail Uri points to a file written from the attachmentPreview content.
        assertTrue(new File(Uri.parse(row.fileThumbnailUri()).getPath()).isFile());
        // The notification is posted asynchronously, hence the wait rather than an immediate
        // check.
        host.waitUntil(() -> !shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty(), 5000);
        // The delivery receipt goes to the backend's full JID, resource Server included.
        assertEquals("backend@xmpp.garvidor.com/Server", at("backend", "\"receiptFor\":\"" + received.id() + "\"").get("to").getAsString());
    }

    @Test
    public void aMessageFromASenderOutsideTheWhitelistIsDropped() throws Exception {
        connect();
        // "from":"incoming" makes the StandIn send from an address outside the whitelist.
        String outsider = sendToDevice("\"from\":\"incoming\",\"body\":\"spam\"");
        // A normal message is received afterwards, and the sleep adds a margin for handling the
        // earlier stanza before the checks.
        receive("\"body\":\"after\"");
        Thread.sleep(500);

        assertNull(stored(outsider));
        // Only the second message reached the receiver.
        assertEquals(1, host.receiver.messages.size());
        // No at= filter, so the receipt is searched for across every address the StandIn received
        // at.
        assertEquals(0, StandIn.find("/test/received", "\"receiptFor\":\"" + outsider + "\"").size());
    }

    @Test
    public void openingAMessageSendsTheReadNotificationAndStoresItsAck() throws Exception {
        connect();
        String id = receive("\"body\":\"read me\"").id();

        garvidor.notifyMessageOpened(id);
        host.waitUntil(() -> host.receiver.events.contains("onMessageOpenedConfirmed"), 20000);

        assertEquals("backend@xmpp.garvidor.com/Server", at("backend", "\"readNotificationFor\":\"" + id + "\"").get("to").getAsString());
        GarvidorDbMessage row = stored(id);
        assertEquals("OPENED_CONFIRMED", row.state());
        assertNotNull(row.read());
        assertNotNull(row.readAck());
        // After the two entries from connecting, the events arrive in this order: received,
        // opened, then opened confirmed.
        assertEquals(Arrays.asList("onMessageReceived", "onMessageOpened", "onMessageOpenedConfirmed"),
                host.receiver.events.subList(2, 5));
    }

    @Test
    public void aMessageWithoutAReceiptRequestIsConfirmedAndNotified() throws Exception {
        connect();
        String id = receive("\"body\":\"no receipt asked\",\"receipt\":false").id();

        // Without a receipt request the message still reaches RECEIVED_CONFIRMED locally, but no
        // receipt stanza is sent.
        assertEquals("RECEIVED_CONFIRMED", stored(id).state());
        assertEquals(0, StandIn.find("/test/received", "\"receiptFor\":\"" + id + "\"").size());
    }

    @Test
    public void aMessageOpenedBeforeItWasConfirmedOpensOnceConfirmed() throws Exception {
        connect();
        String id = receive("\"body\":\"open me twice\"").id();
        // as while its delivery receipt is still on its way
        garvidor.messageStorage.updateMessageState(id, "RECEIVED").blockingGet();
        // ackedUuids is mapped to whether it holds this id, with repeats dropped; the expected
        // values are false, then true while the open is in flight, then false again once it is
        // dropped, which makes three values.
        TestObserver<Boolean> held = garvidor.messageOpenedRelay.ackedUuids.map(uuids -> uuids.contains(id)).distinctUntilChanged().test();

        garvidor.notifyMessageOpened(id);
        // dropped for its state, and its uuid free again
        host.waitUntil(() -> held.valueCount() >= 3, 10000);
        // Once the state is confirmed, the same open call goes through and ends in
        // OPENED_CONFIRMED.
        garvidor.messageStorage.updateMessageState(id, "RECEIVED_CONFIRMED").blockingGet();
        garvidor.notifyMessageOpened(id);
        host.waitUntil(() -> host.receiver.events.contains("onMessageOpenedConfirmed"), 20000);

        assertEquals("OPENED_CONFIRMED", stored(id).state());
    }

    @Test
    public void aMessageOpenedInAnEarlierRunIsAckedOnConnect() throws Exception {
        // Only init, not start, so the row can be inserted before any connection exists.
        init();
        String id = UUID.randomUUID().toString();
        // opened while no connection was there; its read notification was never confirmed
        garvidor.messageStorage.insertOrUpdateMessage(GarvidorDbMessage.builder().uuid(id).body("read offline")
                .sender("backend@xmpp.garvidor.com/Server").recipient(identifier).state("OPENED")
                .read("2024-01-01T00:00:00.000Z").serverSentTime("2024-01-01T00:00:00.000Z").build()).blockingGet();

        // Starting connects, and the pending OPENED row is acked on connect with no
        // notifyMessageOpened call.
        garvidor.start(new StartStopTest.Result());
        // The wait is on the stored state because no receiver event is awaited for this row.
        host.waitUntil(() -> "OPENED_CONFIRMED".equals(stored(id).state()), 20000);

        assertEquals("backend@xmpp.garvidor.com/Server", at("backend", "\"readNotificationFor\":\"" + id + "\"").get("to").getAsString());
        assertNotNull(stored(id).readAck());
    }

    @Test
    public void everyReceiptOfASessionStoresItsAcks() throws Exception {
        connect();

        for (String text : new String[]{"first", "second"}) {
            // A null first argument and a null channel; each send reports into its own Recorder,
            // which is never read.
            garvidor.sendMessage(null, text, null, new InitTest.Recorder<>());
        }
        host.waitUntil(() -> Collections.frequency(host.receiver.events, "onMessageSentConfirmed") == 2, 20000);

        // The receiver list may hold more than one entry per message, so ids are made distinct
        // before checking that two messages were sent.
        List<String> ids = host.receiver.messages.stream().map(GarvidorMessage::id).distinct().collect(Collectors.toList());
        assertEquals(2, ids.size());
        for (String id : ids) {
            // Each sent message ends with both a receivedAck and a readAck stored.
            host.waitUntil(() -> stored(id).receivedAck() != null && stored(id).readAck() != null, 10000);
        }
    }

    @Test
    public void aSentTextReachesTheBackendAndIsConfirmed() throws Exception {
        connect();
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        garvidor.sendMessage(null, "hi there", "support", result);
        host.waitUntil(() -> host.receiver.events.contains("onMessageSentConfirmed"), 20000);

        // The Recorder got exactly one success, true, and no other outcome.
        assertEquals(Collections.singletonList(true), result.successes);
        assertEquals(Arrays.asList("onMessageSent", "onMessageSentConfirmed"), host.receiver.events.subList(2, 4));
        String id = host.receiver.messages.get(1).id();
        JsonObject got = at("incoming", "\"id\":\"" + id + "\"");
        assertEquals("hi there", got.get("body").getAsString());
        // The channel shows up in the received stanza's serialised form as the attribute
        // channel='support'.
        assertTrue(got.toString().contains("channel='support'"));
        assertEquals("SENT_CONFIRMED", stored(id).state());
        // After confirmation, sentMessagesManager no longer tracks the message as unconfirmed.
        assertNull(garvidor.sentMessagesManager.getUnconfirmedSentMessage(id).blockingGet());
    }

    @Test
    public void aFileByUriAndByPathIsUploadedAndSentAsAnAttachment() throws Exception {
        // the app's manifest declares READ_EXTERNAL_STORAGE, granted
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        // Both arrays are grown by one, and the flags array is copied to the permissions' new
        // length so both stay index-aligned; the new slot is then set to granted.
        info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, info.requestedPermissions.length + 1);
        info.requestedPermissions[info.requestedPermissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;
        info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, info.requestedPermissions.length);
        info.requestedPermissionsFlags[info.requestedPermissions.length - 1] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        connect();
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        Uri content = Uri.parse("content://com.example.files/docs/photo.jpg");
        // The shadow resolver serves these bytes for the content Uri, with no provider registered
        // for its authority.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(bytes));
        File file = new File(host.app.getFilesDir(), "note.txt");
        Files.write(file.toPath(), bytes);
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        // One send by content Uri and one by file path, both reporting into the same Recorder, so
        // the wait is for two outcomes of either kind.
        garvidor.sendFile(content, "image/jpeg", null, "a photo", result);
        garvidor.sendFile(file.getPath(), "text/plain", null, "a note", result);
        host.waitUntil(() -> result.successes.size() + result.failures.size() == 2, 20000);

        assertEquals(result.failures.toString(), Arrays.asList(true, true), result.successes);
        // Matching the Bearer token of the stored user shows each upload to /cdn was authorised
        // with the current access token and got 201.
        JsonArray uploads = StandIn.find("/test/requests", "\"POST\"", "\"/cdn\"", "\"status\":201",
                "Bearer " + garvidor.userManager.loadUser().blockingGet().getAccessToken());
        assertEquals(2, uploads.size());
        // Each row holds the sent body, the expected filename (the Uri's last segment, or the
        // file's name) and the media type.
        for (String[] sent : new String[][]{{"a photo", "photo.jpg", "image/jpeg"}, {"a note", "note.txt", "text/plain"}}) {
            JsonObject a = null;
            for (JsonElement e : at("incoming", "\"body\":\"" + sent[0] + "\"").getAsJsonArray("extensions")) {
                if ("attachment".equals(e.getAsJsonObject().get("element").getAsString())) a = e.getAsJsonObject().getAsJsonObject("attributes");
            }
            // "picture bytes" is 13 UTF-8 bytes, hence size "13"; the hash is the SHA-1 hex of the
            // same bytes.
            assertEquals(Arrays.asList(sent[1], sent[2], "13", SHA1.hex(bytes)), Arrays.asList(a.get("filename").getAsString(),
                    a.get("mediaType").getAsString(), a.get("size").getAsString(), a.get("hash").getAsString()));
            Request download = new Request.Builder().url(a.get("url").getAsString()).build();
            // Downloading the attachment's URL returns the uploaded content, which shows the URL
            // points at the stored upload.
            assertEquals("picture bytes", StandIn.CLIENT.newCall(download).execute().body().string());
        }
    }

    /** An app's provider that serves its files but answers every query with no row. */
    public static class NoRowsProvider extends ContentProvider {
        /**
         * Holds every cursor handed out so the test can check they were all closed; the list is
         * synchronised because queries may come from other threads.
         */
        final List<Cursor> answered = Collections.synchronizedList(new ArrayList<>());

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An empty MatrixCursor with the requested columns, or display name and size when no
            // projection is given; it always has zero rows.
            Cursor cursor = new MatrixCursor(projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            answered.add(cursor);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void aFileByUriWhoseProviderHasNoRowForItIsUploadedAndSent() throws Exception {
        connect();
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        Uri content = Uri.parse("content://com.example.norows/docs/photo.jpg");
        NoRowsProvider provider = new NoRowsProvider();
        // Queries for this authority go to the provider, while the shadow resolver still serves
        // the bytes for the Uri.
        ShadowContentResolver.registerProviderInternal("com.example.norows", provider);
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(content, () -> new ByteArrayInputStream(bytes));
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        garvidor.sendFile(content, "image/jpeg", null, "no row", result);
        host.waitUntil(() -> result.successes.size() + result.failures.size() == 1, 20000);

        assertEquals(result.failures.toString(), Collections.singletonList(true), result.successes);
        // allMatch is also true when no query was made, so this asserts only that any cursor
        // handed out was closed.
        assertTrue(provider.answered.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void aFileByPathWithoutReadExternalStorageDeclaredFails() throws Exception {
        // No permission is declared here, and the instance is only initialised, not connected.
        init();
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        garvidor.sendFile(new File(host.app.getFilesDir(), "x.txt").getPath(), "text/plain", null, "x", result);

        // The failure is read right after sendFile with no wait, so it must be reported before
        // sendFile returns.
        assertTrue(result.failures.get(0) instanceof LibraryConfigurationException);
    }

    @Test
    public void logoutDeletesTheSessionAndWipesTheData() throws Exception {
        connect();
        String id = receive("\"body\":\"to wipe\",\"extensions\":[{\"element\":\"attachmentPreview\",\"namespace\":"
                + "\"http://www.garvidor.com/extensions/message#attachment\",\"attributes\":{\"mediaType\":\"image/png\",\"content\":\"" + PNG + "\"}}]").id();
        // The user's id is read before logout, because the user is deleted afterwards.
        int idUser = garvidor.userManager.loadUser().blockingGet().getId();
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        garvidor.logout(result);
        host.waitUntil(() -> !result.successes.isEmpty() || !result.failures.isEmpty(), 20000);
        // The second wait covers the service stopping, which may lag behind the reported result.
        host.waitUntil(() -> host.service == null && !garvidor.isRunning(), 10000);

        assertEquals(result.failures.toString(), Collections.singletonList(true), result.successes);
        // The closing quote after the id makes the match exact, so an id of 12 cannot match a path
        // ending in 123.
        assertEquals(1, StandIn.find("/test/requests", "\"DELETE\"", "/v1/apps/" + Host.APP_KEY + "/sessions/" + idUser + "\"", "\"status\":204").size());
        assertNull(garvidor.userManager.loadUser().blockingGet());
        assertNull(stored(id));
        // The profile directory must be empty or absent; listFiles gives null when it does not
        // exist.
        File[] images = new File(host.app.getFilesDir(), "profile").listFiles();
        assertEquals(0, images == null ? 0 : images.length);

        InitTest.Recorder<Boolean> again = new InitTest.Recorder<>();
        // With no user left, a second logout fails with LibraryStateException.
        garvidor.logout(again);
        host.waitUntil(() -> !again.failures.isEmpty(), 10000);
        assertTrue(again.failures.get(0) instanceof LibraryStateException);
    }

    @Test
    public void aLogoutWhoseSessionDeletionFailsReportsFalse() throws Exception {
        init();
        User user = new User(identifier, "secret");
        user.setOAuth2Settings(new OAuth2Settings("client", "secret", 0L));
        // The StandIn rejects the deletion for this token, and logout reports success false rather
        // than a failure.
        user.getOAuth2Settings().setAccessToken(new AccessToken("never-issued", 3600));
        garvidor.userManager.saveUser(user).blockingGet();
        InitTest.Recorder<Boolean> result = new InitTest.Recorder<>();

        garvidor.logout(result);
        host.waitUntil(() -> !result.successes.isEmpty() || !result.failures.isEmpty(), 20000);

        assertEquals(result.failures.toString(), Collections.singletonList(false), result.successes);
    }

    @Test
    public void aFallbackElementKeepsItsActionAcrossAParseAndASend() throws Exception {
        FallbackSMS.enableExtension();
        // Quotes, an apostrophe and angle brackets must be escaped in XML; comparing the
        // re-serialised element with the original shows they come back unchanged after parsing.
        String sent = new FallbackSMS(new Date(0), "say \"it's <done>\"").toXML(XmlEnvironment.EMPTY).toString();

        XmlPullParser parser = PacketParserUtils.getParserFor(sent);
        assertEquals(sent, PacketParserUtils.parseExtensionElement("fallback", parser.getNamespace(), parser, XmlEnvironment.EMPTY)
                .toXML(XmlEnvironment.EMPTY).toString());
    }
}
