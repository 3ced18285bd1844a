/*
 * Pairs a time-format label with a numeric Unix timestamp in a timeformat element. enableExtension
 * registers Provider so that incoming elements become TimeFormat objects, from retrieves one from
 * a stanza, and toXML writes both attributes. A parse keeps only the timestamp, because Provider
 * never reads the value attribute.
 */
package com.garvidor.common.smack.extensions;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;

@Deprecated
public class TimeFormat implements ExtensionElement {

    private static final String ELEMENT = "timeformat";
    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#timeformat";
    private static final String XML =
            "<timeformat xmlns='" + NAMESPACE + "' value='%s' timestamp='%d' />";

    /**
     * Written as the value attribute; the one-argument constructor sets it to "UTC".
     */
    private final String timeformat;
    /**
     * Written as given through %d, and getUnixTimestamp returns it with no unit conversion.
     */
    private final long timestamp;

    public TimeFormat(final long timestamp, final String timeformat) {
        this.timestamp = timestamp;
        this.timeformat = timeformat;
    }

    public TimeFormat(final long timestamp) {
        this.timestamp = timestamp;
        this.timeformat = "UTC";
    }

    /**
     * This static method registers the extension provider
     * into the {@link org.jivesoftware.smack.provider.ProviderManager}.
     * This mechanism allows the full xml parse and easy reflection
     * of classes from xml.
     */
    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new TimeFormat.Provider());
    }

    public static TimeFormat from(final Stanza stanza) {
        // The cast holds only for elements built by Provider, so enableExtension must have run
        // before the stanza was parsed.
        return (TimeFormat) stanza.getExtension(ELEMENT, NAMESPACE);
    }

    public long getUnixTimestamp() {
        return timestamp;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(final XmlEnvironment enclosingNamespace) {
        // The arguments follow the order of the template: the label fills value, then the number
        // fills timestamp.
        return String.format(Locale.getDefault(), XML, timeformat, timestamp);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static final class Provider extends EmbeddedExtensionProvider<TimeFormat> {

        @Override
        protected TimeFormat createReturnExtension(final String currentElement,
                                                   final String currentNamespace,
                                                   final Map<String, String> attributeMap,
                                                   final List<? extends ExtensionElement> content) {
            // Long.parseLong throws NumberFormatException when the timestamp attribute is missing
            // or not a whole number such as "1.5". A value of "1700000000" gives that long, and
            // the label becomes "UTC".
            return new TimeFormat(Long.parseLong(attributeMap.get("timestamp")));
        }
    }
}
