package com.garvidor.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The stand-in backend's test-control endpoints (stubs/README.md). */
public final class StandIn {

    static final OkHttpClient CLIENT = new OkHttpClient();

    /** GET (body null) or POST a JSON body to a /test/... path; returns the parsed reply. */
    public static JsonElement call(String path, String body) throws IOException {
        Request.Builder request = new Request.Builder().url("https://mobile.pushservice.example" + path);
        if (body != null) request.post(RequestBody.create(body, MediaType.get("application/json")));
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string());
        }
    }

    /** The entries of a GET whose text holds every given string. */
    public static JsonArray find(String path, String... containing) throws IOException {
        JsonArray found = new JsonArray();
        entries:
        for (JsonElement entry : call(path, null).getAsJsonArray()) {
            for (String text : containing) if (!entry.toString().contains(text)) continue entries;
            found.add(entry);
        }
        return found;
    }
}
