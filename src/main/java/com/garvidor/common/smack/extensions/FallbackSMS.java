/*
 * Attaches a timestamp and an action string to a message stanza in a fallback element. The
 * timestamp is written twice: as epoch milliseconds in timestamp, and as text formatted by Iso8601
 * in ts. When reading, the Provider prefers ts and drops back to timestamp otherwise. The action
 * defaults to read when none is given. The Provider class is private, so it becomes active only
 * through enableExtension.
 */
package com.garvidor.common.smack.extensions;

import com.garvidor.common.Iso8601;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stanza extension that contains data that can be used to implement a fallback SMS service:
 * the time-stamp of the Stanza and an action.
 */
public class FallbackSMS implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#fallback";
    /**
     * Used by the one-argument constructors, and by the Provider when the action attribute is
     * missing or blank.
     */
    private static final String DEFAULT_ACTION = "read";

    private static final String ELEMENT = "fallback";
    private final Date utcTimestamp;
    private final String action;

    public FallbackSMS(Date utcTimestamp, String action) {
        this.action = action;
        this.utcTimestamp = utcTimestamp;
    }

    public FallbackSMS(Date utcTimestamp) {
        this(utcTimestamp, DEFAULT_ACTION);
    }

    @Nullable
    public static FallbackSMS from(Stanza stanza) {
        return (FallbackSMS) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    /**
     * @deprecated use {@link #FallbackSMS(Date, String)}
     */
    @Deprecated
    public FallbackSMS(long timestamp, String action) {
        this(new Date(timestamp), action);
    }

    /**
     * @deprecated use {@link #FallbackSMS(Date)}
     */
    @Deprecated
    public FallbackSMS(long timestamp) {
        this(new Date(timestamp), DEFAULT_ACTION);
    }

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' timestamp='%d' action='%s' ts='%s'/>";

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    /**
     * Returns the stored instant as epoch milliseconds.
     */
    @Deprecated
    public long getContentTimestamp() {
        return utcTimestamp.getTime();
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        // The action is escaped for an apostrophe-quoted attribute, to match the single quotes in
        // XML. The same instant goes into timestamp through getTime and into ts through
        // Iso8601.format, so readers of either attribute see one value.
        return String.format(Locale.getDefault(), XML, utcTimestamp.getTime(), StringUtils.escapeForXmlAttributeApos(action), Iso8601.format(utcTimestamp));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    private static class Provider extends EmbeddedExtensionProvider<FallbackSMS> {

        @Override
        protected FallbackSMS createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            String raw = attributes.get("timestamp");
            String action = attributes.get("action");
            String ts = attributes.get("ts");
            // For example, a present ts with a blank action yields FallbackSMS(parsed ts) with
            // action read. When ts is absent, raw must hold a decimal epoch-millisecond value, or
            // Long.parseLong throws NumberFormatException, including when timestamp is missing.
            if (notEmpty(ts)) {
                return notEmpty(action) ? new FallbackSMS(Iso8601.parse(ts), action) : new FallbackSMS(Iso8601.parse(ts));
            }
            if (notEmpty(action)) {
                return new FallbackSMS(Long.parseLong(raw), action);
            } else {
                return new FallbackSMS(Long.parseLong(raw));
            }
        }

        private static boolean notEmpty(String s) {
            // Whitespace-only values count as empty, so an attribute such as ts=' ' falls through
            // to the epoch timestamp.
            return s != null && !"".equalsIgnoreCase(s.trim());
        }
    }

}
