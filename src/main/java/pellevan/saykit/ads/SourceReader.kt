package pellevan.saykit.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Source
import okio.buffer

/**
 * Reads a whole okio Source as UTF-8 text and closes it.
 */
object SourceReader {
    fun readString(source: Source): String = source.buffer().use { it.readUtf8() }

    suspend fun readStringAsync(source: Source): String? = withContext(Dispatchers.IO) { readString(source) }
}
