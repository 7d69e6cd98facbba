package pellevan.saykit.ads;

import com.google.gson.JsonObject;

/**
 * JSON helpers for the event builder.
 */
public abstract class JsonUtils {
    /**
     * Adds the property only when the value is known, so absent values are left out rather than sent as null.
     */
    public static void addOptional(JsonObject object, String key, String value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }
}
