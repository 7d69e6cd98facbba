package pellevan.shared.util

/**
 * The value's text form, as sent in query parameters and JSON: 0.02f gives "0.02", 12L gives "12".
 */
val Any.asString: String
    get() = toString()
