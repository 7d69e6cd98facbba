package pellevan.saykit.ads

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

typealias ConfigModel = ConfigResponse

/**
 * The session timer of the timer config: its mode (TimerMode id) and length in seconds.
 */
class SessionTimer(val mode: Int = TimerMode.Disabled.id, val seconds: Int = 0)

object TimerDefaults {
    fun createDefault() = SessionTimer()
}

/**
 * Loads the timer config (ConfigResponse) from the live server at the path [key]: a null when the request fails or
 * its answer is no config.
 */
class ConfigService(private val api: LiveServerApi) {
    suspend fun loadConfig(key: String): ConfigResponse? =
        suspendCoroutineUninterceptedOrReturn { load(key, it) } as ConfigResponse?

    /**
     * The compiled form of a suspend function: a fresh call (label 0) saves its state in a ConfigContinuation and
     * requests the config; ConfigContinuation resumes it (label 1, sign bit set) with the answer's text.
     */
    fun load(key: String?, continuation: Continuation<Any?>): Any? {
        val frame = if (continuation is ConfigContinuation && continuation.i and Int.MIN_VALUE != 0) {
            continuation.apply { i -= Int.MIN_VALUE }
        } else {
            ConfigContinuation(this, continuation)
        }
        val text: Any?
        when (frame.i) {
            0 -> {
                frame.client = this
                frame.key = key
                frame.i = 1
                text = suspend { api.request(key.orEmpty(), null) }.startCoroutineUninterceptedOrReturn(frame)
                if (text === COROUTINE_SUSPENDED) return text
            }
            1 -> text = frame.result
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        Locator.logger.value.log("[ConfigService][load] key=${frame.key}")
        return runCatching { GsonHolder.gson.fromJson<ConfigModel>(text as String?, ConfigModelTypeToken().type) }.getOrNull()
    }
}

/**
 * What the display schedule shows now.
 */
class DisplayState(val mode: TimerMode)

/**
 * A timer on screen: its mode, when it ends on the SDK's clock, and the time it has left.
 */
data class TimerEntry(val mode: TimerMode, val endsAt: Duration, val left: Duration)

/**
 * One step of recomputing the schedule's entries: each entry's time left at the schedule's current duration; an
 * entry whose time is over is dropped.
 */
class ScheduleUpdate(val schedule: DisplaySchedule) : (TimerEntry) -> TimerEntry? {
    override fun invoke(entry: TimerEntry): TimerEntry? =
        (entry.endsAt - schedule.currentDuration).takeIf { it.isPositive() }?.let { entry.copy(left = it) }
}

/**
 * The timers on screen and when they end, recomputed on each clock tick. [show] starts the loaded session timer and
 * sends its display state; [shown] is what the UI draws.
 */
class DisplaySchedule(@JvmField val clock: SdkComponents) {
    @JvmField var displayState: DisplayState? = null
    @JvmField var entries: List<TimerEntry> = emptyList()
    @set:JvmName("setCurrentDuration") var currentDuration: Duration = Duration.ZERO
    val states = MutableSharedFlow<DisplayState>(replay = 1)

    fun show(timer: SessionTimer) {
        val mode = TimerMode.getEntries().firstOrNull { it.id == timer.mode } ?: TimerMode.Disabled
        val length = timer.seconds.seconds
        entries = if (mode == TimerMode.Disabled || !length.isPositive()) emptyList()
        else listOf(TimerEntry(mode, clock.currentDuration.value + length, length))
        states.tryEmit(DisplayState(mode))
    }

    companion object {
        @JvmField val shown = MutableStateFlow<List<TimerEntry>>(emptyList())

        @JvmStatic
        fun dispatch(entries: List<TimerEntry>) {
            shown.value = entries
        }

        @JvmStatic
        fun update(schedule: DisplaySchedule, entries: List<TimerEntry>, update: ScheduleUpdate): List<TimerEntry> =
            entries.mapNotNull(update).also { dispatch(it) }
    }
}

/**
 * What the timer overlay shows: the mode of the first timer and its time left as m:ss, or nothing.
 */
class UiState(val mode: TimerMode, val text: String)

/**
 * The timer overlay's state and its two change signals, each a count the UI collects: primary for its layout,
 * secondary for its text.
 */
class StateHolder {
    @JvmField var state: UiState? = null
    @JvmField val primary = MutableStateFlow(0)
    @JvmField val secondary = MutableStateFlow(0)

    companion object {
        @JvmStatic
        fun notifyChange(signal: MutableStateFlow<Int>) = signal.update { it + 1 }
    }
}

/**
 * Collects the shown timers (a state flow), mapped to the overlay's UiState, into the downstream collector.
 */
class StateMappingCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val first = (value as List<*>).firstOrNull() as TimerEntry?
        downstream.emit(first?.run { UiState(mode, "%d:%02d".format(left.inWholeMinutes, left.inWholeSeconds % 60)) }
            ?: UiState(TimerMode.Disabled, ""))
    }
}

/**
 * Collects each value of the upstream flow as a refresh (Unit) into the downstream collector of refreshes.
 */
class MappingFlowCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) = downstream.emit(Unit as T)
}

class TimerModeCompanion(marker: Any?)

/**
 * Waits [times] steps of [step], and no longer than that on the SDK's clock: a step is skipped once the clock has
 * passed the end (it keeps counting while the device sleeps).
 */
object DelayService {
    suspend fun delay(times: Int, step: Duration) {
        val end = currentDuration().value + step * times
        repeat(times) {
            if (currentDuration().value < end) kotlinx.coroutines.delay(step)
        }
    }
}

/**
 * The SDK's hub of ad analytics events.
 */
object EventHub {
    val events = MutableSharedFlow<AdEvent>(extraBufferCapacity = 64)
}

/**
 * Sends each named ad event of the hub (int_load, rew_load, imp_rew) as an analytics event: value 1 when the ad came
 * from the cache, then the ad unit, network and revenue, under the event's flag mask. Unnamed events are the
 * loaders' own and are not sent.
 */
object EventHubCollector : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        if (value.name.isEmpty()) return
        val cached = (value as? InterstitialLoadEvent)?.cached ?: (value as? RewardedLoadEvent)?.cached ?: false
        AnalyticsEvents.sendEvent(Locator.eventSender.value, value.name, false, false, null, null, if (cached) 1 else 0, 0, 0, 0,
            value.data?.adUnitId, value.data?.networkName, value.data?.revenue?.toString(), value.flags)
    }
}

/**
 * Passes an ad platform's events on to where shows are reported (the event hub).
 */
class AdEventsMediator(@JvmField val dependencies: SayKitContainer, val showEvents: MutableSharedFlow<AdEvent>)

class ForwardingCollector(private val target: MutableSharedFlow<AdEvent>) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) = target.emit(value)
}
