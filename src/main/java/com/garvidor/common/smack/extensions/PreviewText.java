/*
 * Adds a short preview of a message's text to a stanza, held in the text attribute of a preview
 * element. enableExtension registers the Provider that turns incoming elements back into
 * PreviewText, and from looks one up on a stanza. toXML renders the outgoing form.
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
 * Stanza extension carrying a preview text of the message content.
 */
public class PreviewText implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#preview";

    private static final String ELEMENT = "preview";

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' text='%s' />";
    private final String mPreviewText;

    public PreviewText(String previewText) {
        mPreviewText = previewText;
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    @Nullable
    public static PreviewText from(Stanza stanza) {
        // Returns null when the stanza carries no preview element in this namespace.
        return (PreviewText) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public String getPreviewText() {
        return mPreviewText;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        // The text is XML-escaped because it sits inside a single-quoted attribute, where an
        // unescaped apostrophe in the preview would end the attribute early.
        return String.format(XML, StringUtils.escapeForXml(mPreviewText));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public final static class Provider extends EmbeddedExtensionProvider<PreviewText> {

        @Override
        protected PreviewText createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            // A missing text attribute produces a PreviewText that holds null.
            return new PreviewText(attributes.get("text"));
        }
    }
}
