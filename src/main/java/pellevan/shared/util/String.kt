package pellevan.shared.util

/**
 * Null for a null, empty or blank text, otherwise the text without surrounding whitespace.
 */
fun String?.trimOrNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * The text itself, or "" for null.
 */
fun String?.getOrEmpty(): String = this ?: ""

/**
 * True for a text of length 0 (blank text is not empty).
 */
fun String.isEmpty(): Boolean = length == 0
