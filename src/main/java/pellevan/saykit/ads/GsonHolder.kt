package pellevan.saykit.ads

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The one Gson instance of the SDK, built once, that writes and reads a Flag as 1 or 0.
 */
object GsonHolder {
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Flag::class.java, FlagJsonAdapter())
        .create()
}
