package com.garvidor.common.smack.extensions;

import com.garvidor.common.Iso8601;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.ExceptionCallback;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This extension represents a "Read" notification message.
 */
public class ReadNotification implements ExtensionElement {

    /**
     * Element name and namespace must match the pair used in enableExtension and
     * createStanzaFilter, or parsed stanzas will not carry this class.
     */
    private static final String ELEMENT = "read";
    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#read";
    /**
     * Both forms of the same instant are written: "timestamp" as epoch milliseconds and "ts" as
     * the Iso8601 string, so a reader of either attribute sees the same read time. For a date of
     * 1000 ms, timestamp='1000'.
     */
    private static final String XML =
            "<read xmlns='" + NAMESPACE + "' timestamp='%d' id='%s' ts='%s'/>";

    private final String xmppId;
    private final Date utcTimestamp;

    public ReadNotification(String xmppId, Date utcTimestamp) {
        this.xmppId = xmppId;
        this.utcTimestamp = utcTimestamp;
    }

    /**
     * Create a read notification from original id and a UTC timestamp in milliseconds
     *
     * @param xmppId original message id to be notified as read
     * @param utcTimestamp read time in milliseconds since the epoch
     */
    @SuppressWarnings("unused")
    @Deprecated
    public ReadNotification(String xmppId, long utcTimestamp){
        this(xmppId, new Date(utcTimestamp));
    }

    /**
     * Create a read notification from original id and current time
     *
     * @param xmppId original message id to be notified as read
     */
    public ReadNotification(String xmppId) {
        this(xmppId, new Date());
    }

    /**
     * This static method registers the extension provider
     * into the {@link org.jivesoftware.smack.provider.ProviderManager}.
     * This mechanism allows the full xml parse and easy reflection
     * of classes from xml.
     *
     * @param callback exception handler callback for provider parsing.
     */
    public static void enableExtension(final ExceptionCallback<IllegalArgumentException> callback) {
        // Must run before stanzas are parsed; otherwise from() will not find a ReadNotification to
        // return.
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new ReadNotification.Provider(callback));
    }

    public static StanzaExtensionFilter createStanzaFilter() {
        return new StanzaExtensionFilter(ELEMENT, NAMESPACE);
    }

    /**
     * Looks up the read notification extension in the given stanza.
     *
     * @param stanza stanza to inspect
     * @return the read notification extension, or null if not present.
     */
    @Nullable
    public static ReadNotification from(final Stanza stanza) {
        // Returns null when the stanza has no such element. The cast holds only once the provider
        // from enableExtension is registered.
        return (ReadNotification) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    /**
     * @return {@link #utcTimestamp} as timestamp
     */
    @Deprecated
    public long getTimestamp() {
        return utcTimestamp.getTime();
    }

    /**
     * @return {@link #xmppId}
     */
    public String getXmppId() {
        return xmppId;
    }

    /**
     * The enclosing namespace is ignored because the element always declares its own xmlns.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(final XmlEnvironment enclosingNamespace) {
        // Only the id is escaped; the other two values are produced here from the date.
        return String.format(Locale.getDefault(), XML, utcTimestamp.getTime(), StringUtils.escapeForXml(xmppId),
                Iso8601.format(utcTimestamp));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends EmbeddedExtensionProvider<ReadNotification> {

        private ExceptionCallback<IllegalArgumentException> exceptionCallback;

        public Provider(ExceptionCallback<IllegalArgumentException> exceptionCallback) {
            this.exceptionCallback = exceptionCallback;
        }

        @Override
        protected ReadNotification createReturnExtension(final String currentElement,
                                                         final String currentNamespace,
                                                         final Map<String, String> attributeMap,
                                                         final List<? extends ExtensionElement> content) {
            // A missing "id" attribute yields a notification with a null id.
            String oId = attributeMap.get("id");
            String tsString = attributeMap.get("timestamp");
            String isoString = attributeMap.get("ts");

            // Precedence: the ISO "ts" attribute first, then the millisecond "timestamp", then the
            // current time when neither is present. An ISO value that fails to parse is reported
            // to the callback, if any, and parsing falls through to "timestamp".
            if (notEmpty(isoString)) {
                try {
                    return new ReadNotification(oId, Iso8601.parse(isoString));
                } catch (IllegalArgumentException e) {
                    if (exceptionCallback != null)
                        exceptionCallback.processException(e);
                }
            }
            if (notEmpty(tsString))
                return new ReadNotification(oId, Long.parseLong(tsString));
            else
                return new ReadNotification(oId);
        }

        /**
         * Null, empty and whitespace-only strings count as empty.
         */
        private static boolean notEmpty(String text) {
            return text != null && !"".equalsIgnoreCase(text.trim());
        }
    }
}
