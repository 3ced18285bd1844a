/*
 * Converts Uri values to and from JSON strings for Gson, which needs it registered for the Uri
 * type.
 */
package app.net;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriJsonAdapter implements JsonSerializer, JsonDeserializer {

    @Override public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        // The element must be a JSON primitive, since getAsString throws on objects and arrays.
        return Uri.parse(json.getAsString());
    }

    @Override public JsonElement serialize(final Object src, final Type typeOfSrc, final JsonSerializationContext context) {
        // The object passed in must be a Uri, or the cast throws.
        return new JsonPrimitive(((Uri)src).toString());
    }
}
