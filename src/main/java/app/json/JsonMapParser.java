package app.json;

import com.garvidor.library.Garvidor;
import com.garvidor.library.di.ApplicationComponent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonMapParser {
    public static final Type mapType = new TypeToken<Map<String, String>>(){}.getType();
    /**
     * Resolved once when the class loads, so the Garvidor instance and its component must exist
     * before first use.
     */
    public static Gson gson = ((ApplicationComponent) Garvidor.getInstance().component).getGson();

    public static Map<String, String> parseMap(String mapString) {
        return gson.fromJson(mapString, mapType);
    }
}
