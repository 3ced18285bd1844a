/*
 * Captures List<String> as a runtime type so Gson can parse JSON arrays into string lists.
 */
package app.di;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class StringListTypeToken extends TypeToken<List<String>> {
}
