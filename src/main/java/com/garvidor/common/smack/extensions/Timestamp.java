/*
 * Attaches one point in time to a stanza as a timestamp element whose value attribute holds the
 * date in ISO 8601 form. toXML writes through Iso8601.format and Provider reads back through
 * Iso8601.parse, so both sides must use the same form. enableExtension has to run before parsing
 * for fromStanza to find a typed Timestamp.
 */
package com.garvidor.common.smack.extensions;

import com.garvidor.common.Iso8601;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;

public class Timestamp implements ExtensionElement {

    private static final String ELEMENT = "timestamp";
    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#timestamp";
    /**
     * Name of the attribute Provider reads; it must match the value attribute written by the XML
     * template.
     */
    private static final String VALUE = "value";
    private static final String XML =
            "<timestamp xmlns='"+NAMESPACE+"' value='%s'/>";

    /**
     * The constructor stores the caller's Date reference and get returns that same object, so any
     * later change to it shows up in toXML output.
     */
    private final Date timestamp;

    public Timestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }

    public static Timestamp fromIso8601Utc(String iso) {
        // Nothing is caught here, so any exception from Iso8601.parse on a malformed string
        // reaches the caller.
        return new Timestamp(Iso8601.parse(iso));
    }

    @Nullable
    public static Timestamp fromStanza(Stanza stanza) {
        // Returns null when the stanza has no element of this name and namespace.
        return (Timestamp) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    /**
     * This static method registers the extension provider
     * into the {@link org.jivesoftware.smack.provider.ProviderManager}.
     * This mechanism allows the full xml parse and easy reflection
     * of classes from xml.
     */
    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    public Date get() {
        return timestamp;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // The enclosing namespace is ignored because the element declares its own xmlns.
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(final XmlEnvironment enclosingNamespace) {
        return String.format(XML, Iso8601.format(timestamp));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static final class Provider extends EmbeddedExtensionProvider<Timestamp> {

        @Override
        protected Timestamp createReturnExtension(final String currentElement,
                                                  final String currentNamespace,
                                                  final Map<String, String> attributeMap,
                                                  final List<? extends ExtensionElement> content) {
            String value = attributeMap.get(VALUE);
            // The read-notification provider has a fallback and an exception callback; this one
            // has neither, so a missing or malformed value passes any parse exception straight out
            // of the provider.
            return Timestamp.fromIso8601Utc(value);
        }
    }
}
