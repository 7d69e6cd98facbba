package pellevan.saykit

import java.util.Locale

/**
 * The game's language as a two-letter code, sent with the session as "lng".
 */
class SayKitLanguage(val code: String) {
    companion object {
        @JvmStatic
        fun fromDevice(): SayKitLanguage = SayKitLanguage(Locale.getDefault().language.ifEmpty { "en" })
    }
}
