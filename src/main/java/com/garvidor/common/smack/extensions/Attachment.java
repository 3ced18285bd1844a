/*
 * Describes a file attachment carried on a message stanza as an attachment element whose
 * attributes hold the filename, media type, URL, byte size and SHA-1 hex hash. Outgoing instances
 * are rendered by toXML. Incoming ones are rebuilt by the nested Provider once enableExtension has
 * registered it, and fromStanza then returns the parsed element. downloadBinaryContent fetches the
 * bytes from the URL and checks them against the stored hash before returning them.
 */
package com.garvidor.common.smack.extensions;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.SHA1;
import org.jivesoftware.smack.util.StringUtils;

public class Attachment implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#attachment";
    private static final String ELEMENT = "attachment";
    private static final String FILENAME = "filename";
    private static final String MEDIA_TYPE = "mediaType";
    private static final String URL = "url";
    private static final String SIZE = "size";
    private static final String HASH = "hash";

    /**
     * Attribute values sit in single quotes, so every string argument is XML-escaped before
     * substitution, while the size is filled in through %d.
     */
    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' " +
            FILENAME + "='%s' " +
            MEDIA_TYPE + "='%s' " +
            URL + "='%s' " +
            SIZE + "='%d' " +
            HASH + "='%s'/>";

    private final String filename;
    private final String mediaType;
    private final String hash;
    private final URI uri;
    private final long size;

    /**
     * Values are stored as given, without any checks.
     */
    public Attachment(String filename, String mediaType, URI url, String hash, long size) {
        this.filename = filename;
        this.mediaType = mediaType;
        this.uri = url;
        this.hash = hash;
        this.size = size;
    }

    @Nullable
    public static Attachment fromStanza(Stanza stanza) {
        // Yields null when the stanza carries no attachment element with this name and namespace.
        return (Attachment) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    public String getFilename() {
        return filename;
    }

    public URI getUrl() {
        return uri;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getHash() {
        return hash;
    }

    public long getSize() {
        return size;
    }

    public byte[] downloadBinaryContent() throws HashMismatchException, IOException {
        // Only http and https are accepted, compared without regard to case. A URI without a
        // scheme gives a null scheme and is rejected as well.
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported attachment URL scheme: " + scheme);
        }
        // The whole body is read into memory before hashing, so the download completes in full
        // even when the hash check then fails.
        byte[] bytes = IOUtils.toByteArray(uri);
        validateHash(bytes);
        return bytes;
    }

    /**
     * Compares the hex SHA-1 of the bytes with the stored hash while ignoring case, so upper- and
     * lower-case hex both match. It returns true or throws, and never returns false.
     */
    boolean validateHash(byte[] bytes) throws HashMismatchException {
        String actualHash = SHA1.hex(bytes);
        if (!actualHash.equalsIgnoreCase(hash)) {
            throw new HashMismatchException(hash, actualHash);
        }
        return true;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // The enclosing namespace is not used, because the element always declares its own
        // namespace.
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        return String.format(XML,
                StringUtils.escapeForXml(filename),
                StringUtils.escapeForXml(mediaType),
                StringUtils.escapeForXml(uri.toString()),
                size,
                StringUtils.escapeForXml(hash)
        );
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public final static class Provider extends EmbeddedExtensionProvider<Attachment> {

        @Override
        protected Attachment createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            String fn = attributes.get(FILENAME);
            String mt = attributes.get(MEDIA_TYPE);
            String originalUrl = attributes.get(URL);
            // A malformed url makes URI.create throw IllegalArgumentException. A missing or
            // non-numeric size makes Long.parseLong throw NumberFormatException. In either case
            // parsing fails instead of producing a partial attachment.
            URI url = URI.create(originalUrl);
            String hash = attributes.get(HASH);
            long size = Long.parseLong(attributes.get(SIZE));
            return new Attachment(fn, mt, url, hash, size);
        }
    }
}
