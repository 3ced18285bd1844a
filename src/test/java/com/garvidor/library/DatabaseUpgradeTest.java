/*
 * Builds a database file the way an older schema version left it, fills it with raw SQL rows, then
 * starts the library and reads the rows back through its public API to check that fields, files
 * and channels survive the upgrade. Each test calls leaveDatabase before KeystoreApp.start, so the
 * library finds an older version number when it opens the file. The shared preferences seeded
 * before each test hold the user that the rows name as recipient.
 */
package com.garvidor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.stubs.keystore.InMemoryAndroidKeyStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J15: a database left by an older version opens at version 24 with its rows, and the settings
 * that version kept in shared preferences move into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /** catamessages as Migration0To14 leaves it. */
    static final String MESSAGES_14 = "CREATE TABLE catamessages (_id TEXT NOT NULL PRIMARY KEY, uuid TEXT, "
            + "type TEXT, sender TEXT, body TEXT, received TEXT, received_ack TEXT, read TEXT, read_id TEXT, "
            + "read_ack TEXT, server_sent_time TEXT, recipient TEXT, state TEXT, subject TEXT, created TEXT, "
            + "preview_text TEXT)";
    /** catamessages as Migration19To20 rebuilds it, with the two columns of Migration20To21. */
    static final String MESSAGES_21 = "CREATE TABLE catamessages (_id TEXT NOT NULL PRIMARY KEY, uuid TEXT, "
            + "type TEXT, sender TEXT, body TEXT, data TEXT, received TEXT, received_ack TEXT, read TEXT, "
            + "read_id TEXT, read_ack TEXT, server_sent_time TEXT NOT NULL, recipient TEXT, state TEXT, "
            + "subject TEXT, created TEXT, preview_text TEXT, original_msg_id TEXT, channel TEXT)";
    /** garvidor_files as Migration14To16 creates it, with the column of Migration16To17. */
    static final String FILES_21 = "CREATE TABLE garvidor_files (id TEXT NOT NULL PRIMARY KEY, message_id TEXT, "
            + "filename TEXT, local_uri TEXT, remote_uri TEXT, thumbnail_uri TEXT, type TEXT, size TEXT, hash TEXT, "
            + "state INTEGER)";

    /**
     * The same Robolectric application that KeystoreApp.start passes to init, so the database and
     * preferences written here are the ones the library opens.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void olderVersionKeptTheUserInSharedPreferences() {
        // Clears keys an earlier test in this sandbox generated, so the store starts empty.
        InMemoryAndroidKeyStore.wipe();
        // commit writes synchronously, so the value is on disk before the library starts; "alice"
        // matches the recipient column of every inserted row.
        app.getSharedPreferences("GARVIDOR", Context.MODE_PRIVATE).edit().putString("USER_IDENTIFIER", "alice").commit();
    }

    /**
     * Opens the "garvidor" file directly through Context and runs the schema statements before the
     * row statements, because each INSERT needs its table to exist; rows may be empty.
     */
    void leaveDatabase(int version, String[] schema, String... rows) {
        SQLiteDatabase db = app.openOrCreateDatabase("garvidor", Context.MODE_PRIVATE, null);
        for (String sql : schema) {
            db.execSQL(sql);
        }
        for (String sql : rows) {
            db.execSQL(sql);
        }
        // Sets SQLite's user_version, which SQLiteOpenHelper compares with its own version to
        // decide whether to run the upgrade path.
        db.setVersion(version);
        // Closing releases the file so the library's helper opens it afresh rather than sharing
        // this handle.
        db.close();
    }

    @Test
    public void version14KeepsItsMessages() {
        // Only row '2' has a read value, and neither row has a data column, since the version 14
        // schema has none.
        leaveDatabase(14, new String[]{MESSAGES_14},
                "INSERT INTO catamessages (_id, uuid, type, sender, body, received, server_sent_time, recipient, state, preview_text) "
                        + "VALUES ('1', 'u1', 'PLAIN', 'backend@xmpp.garvidor.com/Server', 'first', '2020-01-01T10:00:00Z', "
                        + "'2020-01-01T09:00:00Z', 'alice', 'RECEIVED', 'p1')",
                "INSERT INTO catamessages (_id, uuid, type, sender, body, received, read, server_sent_time, recipient, state) "
                        + "VALUES ('2', 'u2', 'PLAIN', 'backend@xmpp.garvidor.com/Server', 'second', '2020-01-02T10:00:00Z', "
                        + "'2020-01-02T11:00:00Z', '2020-01-02T09:00:00Z', 'alice', 'OPENED')");

        Garvidor garvidor = KeystoreApp.start();

        // u2 is later in both sent and received time, so it comes first and u1 second.
        List<GarvidorMessage> messages = AwaitingCallback.answer(garvidor::getMessagesAsList);
        assertEquals(2, messages.size());
        GarvidorMessage second = messages.get(0);
        assertEquals("u2", second.id());
        assertEquals("second", second.body());
        // sentTime comes from server_sent_time and readTime from read, not from the received
        // column.
        assertEquals("2020-01-02T09:00:00Z", second.sentTime());
        assertEquals("2020-01-02T11:00:00Z", second.readTime());
        assertEquals("OPENED", second.state());
        GarvidorMessage first = messages.get(1);
        assertEquals("u1", first.id());
        assertEquals("p1", first.previewText());
        // data is null because the version 14 table never had a data column to carry over.
        assertNull(first.data());
        // One unread message: u1 has no read time, u2 does.
        assertEquals(1, (int) AwaitingCallback.<Integer>answer(garvidor::countUnreadMessages));
    }

    @Test
    public void version21KeepsMessagesWithTheirFilesAndChannels() {
        // Message u1 is in channel "news", carries JSON data and owns file row f1 through
        // message_id; u2 has no channel. The file's size is stored as text.
        leaveDatabase(21, new String[]{MESSAGES_21, FILES_21},
                "INSERT INTO catamessages (_id, uuid, type, sender, body, data, received, server_sent_time, recipient, state, channel) "
                        + "VALUES ('1', 'u1', 'PLAIN', 'backend@xmpp.garvidor.com/Server', 'with file', '{\"k\":\"v\"}', "
                        + "'2021-01-01T10:00:00Z', '2021-01-01T09:00:00Z', 'alice', 'RECEIVED', 'news')",
                "INSERT INTO catamessages (_id, uuid, type, sender, body, received, server_sent_time, recipient, state) "
                        + "VALUES ('2', 'u2', 'PLAIN', 'backend@xmpp.garvidor.com/Server', 'plain', "
                        + "'2021-01-02T10:00:00Z', '2021-01-02T09:00:00Z', 'alice', 'RECEIVED')",
                "INSERT INTO garvidor_files (id, message_id, filename, remote_uri, type, size, hash, state) "
                        + "VALUES ('f1', 'u1', 'a.png', 'https://mobile.pushservice.example/cdn/1/a.png', 'image/png', '512', 'cd34', 1)");

        Garvidor garvidor = KeystoreApp.start();

        // A lambda adapts this method, which takes the channel before the callback, to the shape
        // answer expects.
        List<GarvidorMessage> news = AwaitingCallback.answer(cb -> garvidor.getMessagesFromChannelAsList("news", cb));
        assertEquals(1, news.size());
        GarvidorMessage withFile = news.get(0);
        assertEquals("with file", withFile.body());
        // The stored JSON text comes back parsed into a map.
        assertEquals(Collections.singletonMap("k", "v"), withFile.data());
        assertEquals("a.png", withFile.file().filename());
        // The size stored as the text '512' is read back as the number 512.
        assertEquals(512, withFile.file().size());
        assertEquals(1, withFile.file().state());
        assertEquals("u1", withFile.file().messageId());
        // u2's missing channel is listed as an empty string; comparing sets ignores the order of
        // the list.
        assertEquals(new HashSet<>(Arrays.asList("news", "")), new HashSet<>(AwaitingCallback.<List<String>>answer(garvidor::getChannelList)));
        // Counts messages across channels, both u1 in "news" and u2 with none.
        assertEquals(2, (int) AwaitingCallback.<Integer>answer(garvidor::countMessages));
    }
}
