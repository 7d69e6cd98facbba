/*
 * Response type with a timer config and command hashes; every parameter has a default, so it can
 * be built without arguments.
 */
package pellevan.saykit.ads

import com.google.gson.annotations.SerializedName

class ConfigResponse(
    @SerializedName("config")
    val config: TimerConfig = TimerConfig(),

    @SerializedName("commandHashes")
    val commandHashes: List<String> = emptyList()
) {
    class TimerConfig(
        @SerializedName("timer")
        val timer: SessionTimer = TimerDefaults.createDefault()
    )
}
