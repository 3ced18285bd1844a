/*
 * Builds an XMPP read acknowledgement: a normal-type stanza addressed to the given JID that reuses
 * the message id as its stanza id. It carries a ReadNotification naming that id plus a delivery
 * receipt request.
 */
package com.garvidor.library.messages;

import com.garvidor.common.smack.extensions.ReadNotification;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.Jid;

public class ReadAckMessageFactory {

    public static Message create(final String messageId, final Jid to) {
        final Message readAckMessage = StanzaBuilder.buildMessage(messageId)
                .to(to)
                .ofType(Message.Type.normal)
                .build();
        readAckMessage.addExtension(new ReadNotification(messageId));
        readAckMessage.addExtension(new DeliveryReceiptRequest());
        return readAckMessage;
    }

}
