/*
 * Starts the library, saves a user, and stores three incoming stanzas through the same message
 * factory and database manager the receive path uses: "plain" with no channel sent at 1000 ms,
 * then "news1" and "news2" in channel "news" at 2000 and 3000 ms, the last with an attachment.
 * news1 is then marked read. Tests read counts, lists, single lookups, the channel list and paging
 * flows back through the public API, and compare clearMessages, which keeps user and domain, with
 * clean, which removes them.
 */
package com.garvidor.library;

import static com.garvidor.library.PagingFirstPage.firstPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.di.ApplicationComponentImpl;

import com.garvidor.common.smack.extensions.Attachment;
import com.garvidor.common.smack.extensions.Channel;
import com.garvidor.common.smack.extensions.OptionalData;
import com.garvidor.common.smack.extensions.Timestamp;
import com.garvidor.library.apiclient.models.user.BrandDomain;
import com.garvidor.library.apiclient.models.user.User;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.stubs.keystore.InMemoryAndroidKeyStore;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

/**
 * J4 and J9 (clean, clearMessages): messages stored as the receive path stores them, read back
 * through the public API.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * The started library; each test gets a new one from KeystoreApp.start.
     */
    Garvidor garvidor;
    /**
     * The concrete component, reached through a cast, gives access to internal managers the public
     * API hides.
     */
    ApplicationComponentImpl component;
    /**
     * Ids returned by receive for the three stored messages, used to check which messages a call
     * returns and in what order.
     */
    String plain;
    String news1;
    String news2;

    @Before
    public void initWithStoredUserAndMessages() throws Exception {
        // Wipes keys before start so the secure store is generated for this test alone.
        InMemoryAndroidKeyStore.wipe();
        garvidor = KeystoreApp.start();
        component = (ApplicationComponentImpl) garvidor.component;
        // as MessagingService saves the user it registers
        component.getUserManager().saveUser(new User("alice", "secret")).blockingGet();
        plain = receive("hello", null, 1000, null);
        news1 = receive("news one", "news", 2000, null);
        news2 = receive("news two", "news", 3000, new Attachment("a.pdf", "application/pdf",
                URI.create("https://mobile.pushservice.example/cdn/1/a.pdf"), "ab12", 2048));
        // as XmppOpenMessageManager marks an opened message
        component.getDbManager().updateMessageReadTime(news1, "2024-01-01T00:00:00.000Z").blockingGet();
    }

    /** As XmppReceivedMessageManager stores a stanza from the backend. */
    String receive(String body, String channel, long sentAt, Attachment attachment) throws Exception {
        // The random stanza id becomes the message's id(), which is what the tests compare.
        String id = UUID.randomUUID().toString();
        // The data map holds "k" mapped to the body, so each message's data differs and can be
        // matched to it.
        MessageBuilder builder = StanzaBuilder.buildMessage(id)
                .from(JidCreate.from("backend@xmpp.garvidor.com/Server"))
                .to(JidCreate.from("alice@push1-1.xmpp.push-gateway.example/device"))
                .setBody(body)
                .addExtension(new Timestamp(new Date(sentAt)))
                .addExtension(new OptionalData(Collections.singletonMap("k", body)));
        // Without a Channel extension the stored message's channel stays null, which the list test
        // checks for plain.
        if (channel != null) {
            builder.addExtension(new Channel(channel));
        }
        if (attachment != null) {
            builder.addExtension(attachment);
        }
        Message stanza = builder.build();
        // blockingGet waits until the row is written, so the message exists before receive returns
        // its id.
        component.dbMessageFactory.get().createIncoming(stanza)
                .flatMap(component.getDbManager()::insertOrUpdateMessage)
                .blockingGet();
        return id;
    }

    /**
     * Keeps the list's order, so equality against an expected id list also checks order.
     */
    static List<String> ids(List<GarvidorMessage> messages) {
        String[] ids = new String[messages.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = messages.get(i).id();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void countsFollowReadStateAndChannel() {
        // Total 3; unread 2 (plain and news2, since news1 was marked read); unread in "news" 1,
        // news2; unread without channel 1, plain.
        assertEquals(3, (int) AwaitingCallback.<Integer>answer(garvidor::countMessages));
        assertEquals(2, (int) AwaitingCallback.<Integer>answer(garvidor::countUnreadMessages));
        assertEquals(1, (int) AwaitingCallback.<Integer>answer(cb -> garvidor.countUnreadMessagesFromChannel("news", cb)));
        assertEquals(1, (int) AwaitingCallback.<Integer>answer(garvidor::countUnreadMessagesWithoutChannel));
    }

    @Test
    public void listsGiveTheStoredMessagesNewestFirst() {
        List<GarvidorMessage> all = AwaitingCallback.answer(garvidor::getMessagesAsList);
        // Newest first by sent time: news2 (3000 ms), news1 (2000 ms), plain (1000 ms).
        assertEquals(Arrays.asList(news2, news1, plain), ids(all));
        GarvidorMessage withFile = all.get(0);
        assertEquals("news two", withFile.body());
        assertEquals("news", withFile.channel());
        assertEquals(Collections.singletonMap("k", "news two"), withFile.data());
        // 3000 ms after the epoch is rendered as three seconds past it, in ISO form with no
        // fraction.
        assertEquals("1970-01-01T00:00:03Z", withFile.sentTime());
        assertEquals("RECEIVED", withFile.state());
        assertEquals("a.pdf", withFile.file().filename());
        assertEquals(2048, withFile.file().size());
        assertEquals("https://mobile.pushservice.example/cdn/1/a.pdf", withFile.file().remoteUri());
        // Index 1 is news1, whose read time was set in setup.
        assertEquals("2024-01-01T00:00:00.000Z", all.get(1).readTime());
        assertNull(all.get(2).channel());

        assertEquals(Arrays.asList(news2, news1),
                ids(AwaitingCallback.<List<GarvidorMessage>>answer(cb -> garvidor.getMessagesFromChannelAsList("news", cb))));
        assertEquals(Collections.singletonList(plain), ids(AwaitingCallback.answer(garvidor::getMessagesWithoutChannelAsList)));
    }

    @Test
    public void getMessageByIdFindsStoredAndFailsOnUnknown() {
        GarvidorMessage message = AwaitingCallback.answer(cb -> garvidor.getMessageById(plain, cb));
        assertEquals("hello", message.body());
        // plain had no attachment, so it has no file.
        assertNull(message.file());

        AwaitingCallback<GarvidorMessage> unknown = new AwaitingCallback<>();
        // An unknown id reaches the callback as a NoSuchElementException failure, not as a null
        // success.
        garvidor.getMessageById("no-such-id", unknown);
        assertTrue(unknown.error() instanceof NoSuchElementException);
    }

    @Test
    public void channelListHoldsEachChannelWithEmptyForNone() {
        List<String> channels = AwaitingCallback.answer(garvidor::getChannelList);
        assertEquals(2, channels.size());
        // plain's missing channel appears as an empty string beside "news".
        assertEquals(new HashSet<>(Arrays.asList("news", "")), new HashSet<>(channels));
    }

    @Test
    public void pagingFlowablesGiveTheFirstPage() {
        // These two flows are given a null scope; the channel flow below gets a default-dispatcher
        // scope that the finally block cancels so its coroutines end with the test.
        assertEquals(Arrays.asList(news2, news1, plain), ids(firstPage(garvidor.getMessagesAsPagingDataFlowable(null))));
        assertEquals(Collections.singletonList(plain), ids(firstPage(garvidor.getMessagesWithoutChannelAsPagingDataFlowable(null))));
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
        try {
            List<GarvidorMessage> page = firstPage(garvidor.getMessagesFromChannelAsPagingDataFlowable("news", scope));
            assertEquals(Arrays.asList(news2, news1), ids(page));
            assertEquals("a.pdf", page.get(0).file().filename());
        } finally {
            CoroutineScopeKt.cancel(scope, null);
        }
    }

    @Test
    public void clearMessagesKeepsUserAndDomain() {
        // Stores a domain so the test can show it outlives clearMessages.
        BrandDomain domain = new BrandDomain("push1-1.xmpp.push-gateway.example", 5222, "push1-1.xmpp.push-gateway.example");
        garvidor.cacheManager.setDomain(domain).blockingGet();

        assertTrue(AwaitingCallback.<Boolean>answer(garvidor::clearMessages));

        assertFalse(component.getDbManager().existMessageWithUuid(plain).blockingGet());
        // Drops the in-memory user, so getIdentifier must read the stored one and thereby shows it
        // survived clearMessages.
        component.getUserManager().currentUser = null;
        assertEquals("alice", AwaitingCallback.<String>answer(garvidor::getIdentifier));
        // The DOMAIN preference is still in the database after clearing messages.
        assertEquals(domain, component.getDbManager().getPreference("DOMAIN", BrandDomain.class).blockingGet());
    }

    @Test
    public void cleanAlsoRemovesUserAndDomain() {
        garvidor.cacheManager.setDomain(new BrandDomain("push1-1.xmpp.push-gateway.example", 5222,
                "push1-1.xmpp.push-gateway.example")).blockingGet();

        assertTrue(AwaitingCallback.<Boolean>answer(garvidor::clean));

        assertFalse(component.getDbManager().existMessageWithUuid(news2).blockingGet());
        // clean removes the stored user, so no identifier is found.
        assertNull(AwaitingCallback.<String>answer(garvidor::getIdentifier));
        assertNull(component.getDbManager().getPreference("DOMAIN", BrandDomain.class).blockingGet());
        // clean also empties the cache manager's in-memory domain, not just the stored preference.
        assertNull(garvidor.cacheManager.domain);
    }
}
