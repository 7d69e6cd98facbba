package pellevan.shared.common

import kotlin.time.Duration
import pellevan.shared.platform.CurrentDuration

/**
 * How long ago a point on the CurrentDuration clock was: now minus since. Java calls it as getDiff_wmV0flA(long).
 */
class TimeDiffer(private val currentDuration: CurrentDuration) {
    @JvmName("getDiff_wmV0flA")
    fun getDiff(since: Duration): Duration = currentDuration.value - since
}
