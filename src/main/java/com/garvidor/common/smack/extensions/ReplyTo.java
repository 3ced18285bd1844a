/*
 * Carries the id of the message a stanza answers as an empty replyto element with a single
 * originalMessageId attribute. enableExtension registers Provider so that incoming elements of
 * this name and namespace are parsed into ReplyTo objects, and from returns that parsed object
 * from a stanza. toXML writes the same attribute back out, so the attribute name in the XML
 * template and in Provider must stay the same.
 */
package com.garvidor.common.smack.extensions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

public class ReplyTo implements ExtensionElement {

    private static final String ELEMENT = "replyto";
    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#replyto";
    private static final String XML =
            "<replyto xmlns='" + NAMESPACE + "' originalMessageId='%s' />";

    /**
     * Stored unchanged and escaped only when written; it is null when the incoming element had no
     * originalMessageId attribute.
     */
    private final String mOriginalMessageId;

    public ReplyTo(final String originalMessageId) {
        mOriginalMessageId = originalMessageId;
    }

    /**
     * This static method registers the extension provider
     * into the {@link org.jivesoftware.smack.provider.ProviderManager}.
     * This mechanism allows the full xml parse and easy reflection
     * of classes from xml.
     */
    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new ReplyTo.Provider());
    }

    /**
     * Looks up the reply-to extension in the given stanza.
     *
     * @param stanza stanza to inspect
     * @return the reply-to extension, or null if not present.
     */
    @Nullable
    public static ReplyTo from(final Stanza stanza) {
        // The cast holds only for elements built by Provider, so enableExtension must have run
        // before the stanza was parsed.
        return (ReplyTo) stanza.getExtension(ELEMENT, NAMESPACE);
    }

    public String getOriginalMessageId() {
        return mOriginalMessageId;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // The enclosing namespace is not used, because the element always declares its own xmlns.
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(final XmlEnvironment enclosingNamespace) {
        // Escaping stops a quote or angle bracket in the id from ending the single-quoted
        // attribute early.
        return String.format(XML, StringUtils.escapeForXml(mOriginalMessageId));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static final class Provider extends EmbeddedExtensionProvider<ReplyTo> {

        @Override
        protected ReplyTo createReturnExtension(final String currentElement,
                                                final String currentNamespace,
                                                final Map<String, String> attributeMap,
                                                final List<? extends ExtensionElement> content) {
            // A missing attribute gives a ReplyTo with a null id instead of an error.
            return new ReplyTo(attributeMap.get("originalMessageId"));
        }
    }
}
