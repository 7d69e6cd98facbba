package pellevan.saykit.ads

/**
 * How a block of a v2 config response is compressed, with the id the block header carries.
 */
enum class CompressionType(val value: Int) {
    GZIP(1),
    Brotli(2);

    companion object {
        /**
         * The type with this header id, or null for an unknown id.
         */
        fun create(value: Int): CompressionType? = entries.firstOrNull { it.value == value }
    }
}
