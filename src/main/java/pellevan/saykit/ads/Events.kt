package pellevan.saykit.ads

/**
 * The Kotlin form of sending an event through an EventSender: value (or message) goes to extra1, extra to extra2.
 */
fun EventSender.sendEvent(type: String, message: String? = null, value: String? = null, extra: String? = null) =
    AnalyticsEvents.sendEvent(this, type, false, false, null, null, 0, 0, 0, 0, value ?: message, extra, null, 0)

/**
 * Tracks game and SDK events with up to four numbers and three texts; every form ends in EventJsonBuilder. message and
 * details fill the first two texts when s1 and s2 are not given.
 */
class EventTracker(private val eventSender: EventSender) {
    fun track(
        name: String,
        n1: Int = 0,
        n2: Int = 0,
        n3: Int = 0,
        n4: Int = 0,
        s1: String? = null,
        s2: String? = null,
        s3: String? = null,
        message: String? = null,
        details: String? = null,
    ) = AnalyticsEvents.sendEvent(eventSender, name, false, false, null, null, n1, n2, n3, n4, s1 ?: message, s2 ?: details, s3, 0)
}

/**
 * Sends the config loading events: three numbers and two texts.
 */
object ConfigEventLogger {
    fun logEvent(name: String, value1: Int, value2: Int, value3: Int, extra1: String, extra2: String?) =
        AnalyticsEvents.sendEvent(Locator.eventSender.value, name, false, false, null, null, value1, value2, value3, 0, extra1, extra2, null, 0)
}

/**
 * Names whose events are always queued as important, whatever the caller says.
 */
object EventTypes {
    private val important = setOf("app_update", "version_update", "rewarded_received", "sk_exception")

    @JvmStatic
    fun isImportant(event: String): Boolean = event in important
}

/**
 * Numbers the events of each name: 1, 2, 3, ... in the order they are built.
 */
class SequenceCounter {
    private val counters = HashMap<String, Int>()

    @Synchronized
    fun nextSequence(event: String): Int = (counters[event] ?: 0).plus(1).also { counters[event] = it }
}
