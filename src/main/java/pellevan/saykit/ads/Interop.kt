package pellevan.saykit.ads

import kotlin.time.Duration
import kotlinx.coroutines.channels.SendChannel

/**
 * What the Java files call on kotlin.time.Duration under its mangled JVM names, callable from Java.
 */
object Durations {
    @JvmStatic
    @JvmName("getInWholeSeconds_impl")
    fun inWholeSeconds(duration: Duration): Long = duration.inWholeSeconds

    @JvmStatic
    @JvmName("getInWholeMilliseconds_impl")
    fun inWholeMilliseconds(duration: Duration): Long = duration.inWholeMilliseconds

    @JvmStatic
    @JvmName("minus_LRDsOJo")
    fun minus(duration: Duration, other: Duration): Duration = duration - other

    @JvmStatic
    @JvmName("plus_LRDsOJo")
    fun plus(duration: Duration, other: Duration): Duration = duration + other

    @JvmStatic
    @JvmName("toString_impl")
    fun toText(duration: Duration): String = duration.toString()

    @JvmStatic
    @JvmName("unbox_impl")
    fun unbox(value: Any): Duration = value as Duration
}

/**
 * SendChannel.trySend for Java, which cannot call its mangled JVM name.
 */
object Channels {
    @JvmStatic
    fun trySend(channel: SendChannel<Any?>, element: Any?): Any = channel.trySend(element)
}

/**
 * Clamps a long to the int range.
 */
object MathUtils {
    @JvmStatic
    fun toInt(value: Long): Int = value.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
}

/**
 * The SDK clock in whole seconds, for intervals such as load durations and offer throttling.
 */
object Clock {
    @JvmStatic
    fun now(): Long = currentDuration().value.inWholeSeconds
}

fun currentTimeSeconds(): Long = Clock.now()
