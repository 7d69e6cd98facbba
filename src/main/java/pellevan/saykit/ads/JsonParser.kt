package pellevan.saykit.ads

import java.lang.reflect.Type

/**
 * Parses JSON text into the given type with the SDK's Gson; null for empty text.
 */
object JsonParser {
    fun <T> fromJson(data: String, type: Type): T? = GsonHolder.gson.fromJson<T>(data, type)
}
