package pellevan.saykit.ads

import android.util.Log

/**
 * What the containers hand out as the SDK's logger; the object behind it is always a [Logger].
 */
interface LogProvider

/**
 * The SDK's one logger, under its tag. Informational lines print only while enabled (debug logging on); debug lines
 * also need a debug level above 0 for the tag; warnings and errors always print.
 */
class Logger(val tag: String) : LogProvider {
    @Volatile
    var enabled = false

    fun log(message: String) {
        if (enabled) Log.i(tag, message)
    }

    fun debug(message: String) {
        if (enabled && DebugLevelRegistry.level(tag) > 0) Log.d(tag, message)
    }

    fun warning(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    fun error(message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}

/**
 * The SDK's log switches and its logger. applyConfig turns debug logging on for a non-zero runtime debug value.
 */
object SayKitLog {
    const val tag = "SayKit"
    var debugEnabled = false
    var logEnabled = true
    private val logger = Logger(tag)

    fun logger(): Logger = logger

    fun log(message: String) = logger.log(message)
}

/**
 * The debug level set for each log tag by the remote config.
 */
object DebugLevelRegistry {
    private val levels = java.util.concurrent.ConcurrentHashMap<String, Int>()

    fun setLevel(tag: String, level: Int) {
        levels[tag] = level
    }

    fun level(tag: String): Int = levels[tag] ?: 0
}
