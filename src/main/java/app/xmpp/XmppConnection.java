/*
 * Extends Smack's TCP connection only to write a debug log line before each disconnect variant
 * hands over to the superclass. It also defines a stream-management predicate that matches
 * messages carrying a body, a delivery receipt or a receipt request, with
 * ForMatchingPredicateOrAfterXStanzas adding its count of 5.
 */
package app.xmpp;

import timber.log.Timber;

/**
 * {@link org.jivesoftware.smack.tcp.XMPPTCPConnection} that logs every disconnection.
 */
public class XmppConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {

    public XmppConnection(org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    @Override
    public void disconnect() {
        Timber.d("Disconnecting");
        super.disconnect();
    }

    @Override
    public synchronized void disconnect(org.jivesoftware.smack.packet.Presence unavailablePresence)
            throws org.jivesoftware.smack.SmackException.NotConnectedException {
        // The log includes the presence's string form, so the unavailable presence sent on
        // disconnect is visible.
        Timber.d("Disconnecting (" + unavailablePresence + ")");
        super.disconnect(unavailablePresence);
    }

    /**
     * Matches content messages and receipts, or else every 5 stanzas.
     */
    public final static class ReceiptAckPredicate extends org.jivesoftware.smack.sm.predicates.ForMatchingPredicateOrAfterXStanzas {

        public final static ReceiptAckPredicate INSTANCE
                = new ReceiptAckPredicate();

        public ReceiptAckPredicate() {
            // The count 5 is passed to the superclass, which applies it as the every-five-stanzas
            // fallback.
            super(ReceiptAckPredicate::isContentMessage, 5);
        }

        /**
         * A message with only a receipt request and no body matches; any non-Message stanza, such
         * as a presence, returns false.
         */
        public static boolean isContentMessage(org.jivesoftware.smack.packet.Stanza stanza) {
            if (stanza instanceof org.jivesoftware.smack.packet.Message) {
                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) stanza;
                if (message.getBody() != null || org.jivesoftware.smackx.receipts.DeliveryReceipt.from(message) != null
                        || org.jivesoftware.smackx.receipts.DeliveryReceiptRequest.from(stanza) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
