package pellevan.shared.platform

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Monotonic time since boot, the clock that load times, ad ages and playing time are measured on. Java reads it as
 * getValue_UwyO8pc(), the raw Duration.
 */
class CurrentDuration {
    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("getValue_UwyO8pc")
    val value: Duration
        get() = SystemClock.elapsedRealtimeNanos().nanoseconds
}
