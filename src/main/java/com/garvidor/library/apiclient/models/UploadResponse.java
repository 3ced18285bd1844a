/*
 * Immutable holder for a single url string, with a hand-written Gson TypeAdapter that reads and
 * writes it as a JSON object with one "url" member.
 */
package com.garvidor.library.apiclient.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The answer to a file upload: where the backend keeps the file.
 */
public final class UploadResponse {

    private final String url;

    public UploadResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public static TypeAdapter<UploadResponse> typeAdapter(Gson gson) {
        return new TypeAdapter<UploadResponse>() {
            @Override
            public void write(JsonWriter out, UploadResponse value) throws IOException {
                // A null response is written as JSON null, which mirrors how read treats a
                // top-level null.
                if (value == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject().name("url").value(value.url).endObject();
            }

            @Override
            public UploadResponse read(JsonReader in) throws IOException {
                // A top-level JSON null yields a null response, not an object.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                String url = null;
                in.beginObject();
                while (in.hasNext()) {
                    // Only a non-null "url" member is read, and a null url value and every other
                    // member are skipped, so a body without url still yields an UploadResponse
                    // whose url is null.
                    if ("url".equals(in.nextName()) && in.peek() != JsonToken.NULL) {
                        url = in.nextString();
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                return new UploadResponse(url);
            }
        };
    }
}
