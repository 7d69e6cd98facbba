/*
 * Captures the generic type ConfigModel so Gson can deserialize into it.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

internal class ConfigModelTypeToken : TypeToken<ConfigModel>()
