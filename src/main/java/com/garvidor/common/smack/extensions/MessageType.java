/*
 * Labels a message stanza with a content kind and a MIME type in a type element. When sending,
 * toXML writes messageType to the content attribute and mimeType to mime-type. When receiving, the
 * Provider registered by enableExtension reads the same two attributes back, and from fetches the
 * parsed element from a stanza.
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

public class MessageType implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#type";
    private static final String ELEMENT = "type";

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' content='%s' mime-type='%s' />";

    /**
     * Only the two-argument constructor sets these fields, so after the no-argument constructor
     * both stay null.
     */
    private String messageType;
    private String mimeType;

    public MessageType(String messageType, String mimeType) {
        this.messageType = messageType;
        this.mimeType = mimeType;
    }

    public MessageType() {
        super();
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    @Nullable
    public static MessageType from(Stanza stanza) {
        // Returns null when the stanza has no type element in this namespace.
        return (MessageType) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        // Both values are XML-escaped for the single-quoted attributes. The attribute named
        // content holds messageType, not message body text.
        return String.format(XML, StringUtils.escapeForXml(messageType), StringUtils.escapeForXml(mimeType));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends EmbeddedExtensionProvider<MessageType> {

        @Override
        protected MessageType createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            // Either attribute may be absent, in which case the matching field is null.
            String messageType = attributes.get("content");
            String mimeType = attributes.get("mime-type");

            return new MessageType(messageType, mimeType);
        }
    }
}
