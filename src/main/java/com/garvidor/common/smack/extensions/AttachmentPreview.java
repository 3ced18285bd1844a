/*
 * Carries an inline preview of an attachment as an attachmentPreview element that holds a media
 * type and base64 content. It shares the namespace of Attachment but uses its own element name, so
 * the two are registered and looked up separately. The content is held as base64 text throughout:
 * the byte[] constructor encodes once, toXML writes the text, the Provider passes the attribute
 * through unchanged, and getBinaryContent decodes it on demand.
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
import org.jivesoftware.smack.util.stringencoder.Base64;

public class AttachmentPreview implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#attachment";
    private static final String ELEMENT = "attachmentPreview";
    private static final String MEDIA_TYPE = "mediaType";
    private static final String CONTENT = "content";

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' " +
            MEDIA_TYPE + "='%s' " +
            CONTENT + "='%s' />";

    private final String mediaType;
    // this is a base64 encoded String
    private final String content;

    /**
     * Expects text that is already base64. It is stored unchecked and is decoded only by
     * getBinaryContent.
     */
    public AttachmentPreview(String mediaType, String base64content) {
        this.mediaType = mediaType;
        this.content = base64content;
    }

    /**
     * Encodes the bytes to base64 once at construction, so getContent returns the encoded form.
     */
    public AttachmentPreview(String mediaType, byte[] bytes) {
        this.mediaType = mediaType;
        this.content = Base64.encodeToString(bytes);
    }

    @Nullable
    public static AttachmentPreview fromStanza(Stanza stanza) {
        return (AttachmentPreview) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getContent() {
        return content;
    }

    /**
     * Decodes the stored text on every call, because the decoded bytes are not cached.
     */
    public byte[] getBinaryContent() {
        return Base64.decode(content);
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        // Both values are XML-escaped because they go into single-quoted attributes.
        return String.format(XML, StringUtils.escapeForXml(mediaType), StringUtils.escapeForXml(content));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public final static class Provider extends EmbeddedExtensionProvider<AttachmentPreview> {

        @Override
        protected AttachmentPreview createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            String mt = attributes.get(MEDIA_TYPE);
            // The content attribute is kept as base64 text by using the String constructor instead
            // of decoding here.
            String content = attributes.get(CONTENT);
            return new AttachmentPreview(mt, content);
        }
    }
}
