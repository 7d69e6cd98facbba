/*
 * Maps Flag to and from JSON as the integers 1 and 0 rather than as an object.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class FlagJsonAdapter implements JsonDeserializer<Flag>, JsonSerializer<Flag> {
    @Override
    public final JsonElement serialize(Flag flag, Type type, JsonSerializationContext jsonSerializationContext) {
        return flag.enabled ? new JsonPrimitive(1) : new JsonPrimitive(0);
    }

    /**
     * Only exactly 1 reads as Flag.ON; 0, 2 or -1 all give Flag.OFF, and a non-primitive element
     * throws.
     */
    @Override
    public final Flag deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        return jsonElement.getAsJsonPrimitive().getAsInt() == 1 ? Flag.ON : Flag.OFF;
    }
}
