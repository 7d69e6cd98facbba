package pellevan.saykit.ads

/**
 * The SDK's key-value store for SAYKIT_* values (start count, playing time, tutorial history, versions), kept in the
 * container's "saykit_prefs" preferences. A key that was never stored reads 0 or "".
 */
object Prefs {
    private val preferences get() = Locator.container.prefsStore

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getString(key: String): String = preferences.getString(key, null) ?: ""

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}

/**
 * 1 reads as true, anything else as false.
 */
fun Int.asFlag(): Boolean = FlagUtils.isOne(this)

fun Int.isOne(): Boolean = FlagUtils.isOne(this)
