/*
 * Lets Gson use UploadResponse's own type adapter whenever UploadResponse or a subclass of it is
 * read or written.
 */
package app.net;

import com.garvidor.library.apiclient.models.UploadResponse;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class UploadResponseTypeAdapterFactory implements TypeAdapterFactory{
    @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type){
        // Returning null tells Gson to try its other factories for every unrelated type.
        return UploadResponse.class.isAssignableFrom(type.getRawType()) ? (TypeAdapter<T>)UploadResponse.typeAdapter(gson) : null;
    }
}
