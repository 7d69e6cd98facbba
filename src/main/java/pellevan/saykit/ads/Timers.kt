package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import pellevan.shared.platform.CurrentDuration

typealias ConfigModel = ConfigResponse

/**
 * The session timer of the timer config: its mode (TimerMode id) and length in seconds.
 */
class SessionTimer(val mode: Int = TimerMode.Disabled.id, val seconds: Int = 0)

object TimerDefaults {
    fun createDefault() = SessionTimer()
}

/**
 * Loads the timer config (ConfigResponse).
 */
class ConfigService {
    fun load(key: String?, continuation: Continuation<Any?>): Any? = TODO("#13")
}

/**
 * What the display schedule shows now.
 */
class DisplayState(val mode: TimerMode)

/**
 * One step of recomputing the schedule's entries.
 */
class ScheduleUpdate(val schedule: DisplaySchedule)

/**
 * The timers on screen and when they end, recomputed on each clock tick.
 */
class DisplaySchedule(@JvmField val clock: SdkComponents) {
    @JvmField var displayState: DisplayState? = null
    @JvmField var entries: List<SessionTimer> = emptyList()
    @set:JvmName("setCurrentDuration") var currentDuration: Duration = Duration.ZERO

    companion object {
        @JvmStatic
        fun dispatch(entries: List<SessionTimer>): Unit = TODO("#13")

        @JvmStatic
        fun update(schedule: DisplaySchedule, entries: List<SessionTimer>, update: ScheduleUpdate): List<SessionTimer> = TODO("#13")
    }
}

/**
 * A state of the SDK's UI.
 */
class UiState(val name: String)

/**
 * Something that wants to hear that the UI state changed.
 */
fun interface StateObserver {
    fun onChanged()
}

/**
 * The current UI state and its two observers.
 */
class StateHolder(@JvmField val primary: StateObserver, @JvmField val secondary: StateObserver) {
    @JvmField var state: UiState? = null

    companion object {
        @JvmStatic
        fun notifyChange(observer: StateObserver) = observer.onChanged()
    }
}

/**
 * Collects a state flow's values, mapped, into the downstream collector.
 */
class StateMappingCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit = TODO("#13")
}

class MappingFlowCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit = TODO("#13")
}

class TimerModeCompanion(marker: Any?)

object DelayService {
    suspend fun delay(times: Int, step: Duration): Unit = TODO("#13")
}

/**
 * The SDK's hub of ad analytics events.
 */
object EventHub {
    val events = MutableSharedFlow<AdEvent>(extraBufferCapacity = 64)
}

object EventHubCollector : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent): Unit = TODO("#13")
}

/**
 * Passes an ad platform's events on to where shows are reported.
 */
class AdEventsMediator(@JvmField val dependencies: SayKitContainer, val showEvents: MutableSharedFlow<AdEvent>)

class ForwardingCollector(private val target: MutableSharedFlow<AdEvent>) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) = target.emit(value)
}
