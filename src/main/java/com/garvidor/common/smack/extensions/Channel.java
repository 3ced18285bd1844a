/*
 * Tags a message stanza with a channel name, held in the single channel attribute of a channel
 * element. enableExtension registers the Provider so that incoming elements are parsed, after
 * which from looks them up on a stanza. toXML produces the outgoing form.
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

/**
 * Stanza extension to identify a reference channel for an inbound or outbound message.
 */
public class Channel implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#channel";
    private static final String ELEMENT = "channel";

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' channel='%s' />";

    private final String channel;

    public Channel(String channel) {
        this.channel = channel;
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    @Nullable
    public static Channel from(Stanza stanza) {
        // Returns null when the stanza has no channel element in this namespace.
        return (Channel) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public String getChannel() {
        return channel;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        // The name is XML-escaped because it is placed inside a single-quoted attribute, where an
        // unescaped apostrophe would end the value early.
        return String.format(XML, StringUtils.escapeForXml(channel));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public final static class Provider extends EmbeddedExtensionProvider<Channel> {

        @Override
        protected Channel createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            // A missing channel attribute gives a Channel whose name is null, instead of making
            // parsing fail.
            String channel = attributes.get("channel");
            return new Channel(channel);
        }
    }
}
