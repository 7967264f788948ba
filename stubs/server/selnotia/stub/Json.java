/*
 * Writes the stand-in server's replies as JSON with Gson (maps, lists and entity-like objects).
 */
package selnotia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Json() {
    }

    public static String write(Object o) {
        return GSON.toJson(o);
    }
}
