/*
 * Carries string key/value pairs on a message stanza as the JSON object text in the data attribute
 * of an optionaldata element. The map given to the public constructor is wrapped in a JSONObject,
 * and toXML writes its JSON text. The Provider parses the attribute back into a JSONObject through
 * the private constructor. getOptionalData copies the entries out into a new map.
 */
package com.garvidor.common.smack.extensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Stanza extension carrying optional key/value data, serialized as a JSON object.
 */
public class OptionalData implements ExtensionElement {

    private static final String NAMESPACE = "http://www.garvidor.com/extensions/message#optionaldata";

    private static final String ELEMENT = "optionaldata";

    private static final String XML = "<" + ELEMENT + " xmlns='" + NAMESPACE + "' data='%s' />";
    /**
     * Holds the data as a JSONObject, so both serialization and parsing go through org.json.
     */
    private final JSONObject mOptionalData;

    public OptionalData(Map<String, String> optionalData) {
        this(new JSONObject(optionalData));
    }

    /**
     * Private, so outside callers can only build an instance from a Map, while the Provider passes
     * already-parsed JSON.
     */
    private OptionalData(JSONObject optionalData) {
        mOptionalData = optionalData;
    }

    public static void enableExtension() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider());
    }

    @Nullable
    public static OptionalData from(Stanza stanza) {
        return (OptionalData) stanza.getExtensionElement(ELEMENT, NAMESPACE);
    }

    public Map<String, String> getOptionalData() {
        // Builds a fresh HashMap on each call, so changes to the returned map do not affect this
        // element.
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = mOptionalData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, mOptionalData.getString(key));
        }
        return map;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return toXML(XmlEnvironment.EMPTY);
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {

        // JSON text uses double quotes and may contain apostrophes or angle brackets, so it is
        // XML-escaped before going into the single-quoted attribute.
        return String.format(XML, StringUtils.escapeForXml(mOptionalData.toString()));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public final static class Provider extends EmbeddedExtensionProvider<OptionalData> {

        @Override
        protected OptionalData createReturnExtension(String elementName, String namespace, Map<String, String> attributes, List<? extends ExtensionElement> extensions) {
            // A data value that is not valid JSON object text makes the JSONObject constructor
            // throw JSONException.
            return new OptionalData(new JSONObject(attributes.get("data")));
        }
    }
}
