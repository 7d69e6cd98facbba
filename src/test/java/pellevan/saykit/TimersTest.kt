/*
 * Covers the ad timer and the code around it. The display schedule shows a TimerTop countdown
 * after a start delay and clears it at the end, all driven by Robolectric's system clock.
 * ConfigService fills missing JSON fields with defaults and returns null for a config it cannot
 * load. StateHolder counters react to state updates and refresh emits. Hub and platform ad events
 * become backend analytics events. ReflectionUtils reads static string fields. StaticFields is the
 * fixture for that last test, with a public, a private, a null and a non-string field.
 */
package pellevan.saykit

import java.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.Host.waitFor
import pellevan.saykit.ads.AdEventInfo
import pellevan.saykit.ads.DisplaySchedule
import pellevan.saykit.ads.EventHub
import pellevan.saykit.ads.InterstitialLoadEvent
import pellevan.saykit.ads.RefreshCollector
import pellevan.saykit.ads.ReflectionUtils.getStaticStringField
import pellevan.saykit.ads.ResetEvent
import pellevan.saykit.ads.RewardedImpressionEvent
import pellevan.saykit.ads.StateHolder
import pellevan.saykit.ads.StateUpdateCollector
import pellevan.saykit.ads.TimerMode
import pellevan.saykit.ads.UiState
import pellevan.saykit.ads.currentDuration

class StaticFields {
    companion object {
        @JvmField val text = "v"
        private val hidden = "h"
        @JvmField val none: String? = null
        @JvmField val number = 5
    }
}

/** J17: the timer config, the display schedule and its UI state, the ad event hub and mediator. */
@RunWith(RobolectricTestRunner::class)
class TimersTest {
    @get:Rule val host = Host()

    @Test
    fun afterTheStartDelayTheLoadedTimerIsShownAndCountsDownOnTheClock() {
        val sdk = host.start()
        val schedule = sdk.displaySchedule
        // Half a second of real time passes with the system clock unmoved, and nothing is
        // displayed yet, so the start delay runs on SystemClock rather than wall time.
        Thread.sleep(500)
        assertNull(schedule.displayState)
        // waitFor re-runs this block, so each round moves the clock 5 s until the delayed timer
        // entry appears.
        waitFor {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            schedule.displayState != null
        }
        assertEquals(TimerMode.TimerTop, schedule.displayState!!.mode)
        val end = schedule.entries.single().endsAt
        // Moves the clock to 30 s before the single entry ends. For example, with endsAt 90 s and
        // now 40 s, it advances 20 s, and the countdown text becomes 0:30.
        ShadowSystemClock.advanceBy((end - currentDuration().value - 30.seconds).toJavaDuration())
        waitFor { sdk.stateHolder.state?.text == "0:30" }
        assertEquals(TimerMode.TimerTop, sdk.stateHolder.state!!.mode)
        assertTrue(sdk.stateHolder.primary.value > 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // The last 30 s end the entry: it leaves the shared shown set and the state text is
        // cleared.
        waitFor { DisplaySchedule.shown.value.isEmpty() && sdk.stateHolder.state?.text == "" }
    }

    @Test
    fun aTimerConfigKeepsItsDefaultsForMissingFieldsAndAFailedLoadGivesNull() = runBlocking<Unit> {
        host.serve("live_server/timers.json" to """{"commandHashes": ["a"]}""", "live_server/bottom.json" to """{"config": {"timer": {"mode": 4}}}""")
        val service = host.start().configService
        val bare = service.loadConfig("timers")!!
        assertEquals(0, bare.config.timer.mode)
        assertEquals(listOf("a"), bare.commandHashes)
        val bottom = service.loadConfig("bottom")!!
        assertEquals(4, bottom.config.timer.mode)
        assertEquals(0, bottom.config.timer.seconds)
        assertNull(service.loadConfig("missing"))
    }

    @Test
    fun aStateUpdateNotifiesTheSecondaryOnlyAndARefreshBothObservers() = runBlocking {
        val holder = StateHolder()
        val state = UiState(TimerMode.Splash, "0:05")
        StateUpdateCollector(holder).emit(state)
        assertSame(state, holder.state)
        // Both counters start at 0; the state update leaves primary at 0 and raises secondary to
        // 1, then the refresh adds one to each, giving 1 and 2.
        assertEquals(0 to 1, holder.primary.value to holder.secondary.value)
        RefreshCollector(holder).emit(Unit)
        assertEquals(1 to 2, holder.primary.value to holder.secondary.value)
    }

    @Test
    fun namedAdEventsOfTheHubAndOfThePlatformAreSentAsAnalyticsEvents() {
        val sdk = host.start()
        // Waits until both flows have a collector, so the emits below have a receiver.
        waitFor { EventHub.events.subscriptionCount.value > 0 && sdk.interstitialPlatform.platformEvents.subscriptionCount.value > 0 }
        runBlocking {
            EventHub.events.emit(InterstitialLoadEvent(true, AdEventInfo("inter_1", "applovin", 0.25)))
            EventHub.events.emit(ResetEvent())
            sdk.interstitialPlatform.platformEvents.emit(RewardedImpressionEvent(AdEventInfo("rew_1", "saypromo", 0.5)))
        }
        fun sent() = host.backend.events().filter { it["event"].asString in setOf("int_load", "imp_rew", "") }
        waitFor {
            sdk.endpointClient.endpoint.e()
            sent().size == 2
        }
        // Sorting by name puts imp_rew before int_load, and reversing puts the load first for the
        // destructuring.
        val (load, impression) = sent().sortedBy { it["event"].asString }.reversed()
        // The load event, built with true, has param1 1; the impression has 0.
        assertEquals(listOf(1L, 0L), listOf(load, impression).map { it["param1"].asLong })
        // The load's extra, extra2 and tag hold the three AdEventInfo values in order.
        assertEquals("inter_1 applovin 0.25", listOf("extra", "extra2", "tag").joinToString(" ") { load[it].asString })
        assertEquals("rew_1", impression["extra"].asString)
    }

    @Test
    fun aStaticStringFieldReadsAsItsTextAndAnyOtherAsEmpty() {
        val fields = StaticFields::class.java
        assertEquals("v h", getStaticStringField(fields, "text") + " " + getStaticStringField(fields, "hidden"))
        // A null value, an Int field and a missing field all read as an empty string instead of
        // failing.
        assertEquals(listOf("", "", ""), listOf("none", "number", "absent").map { getStaticStringField(fields, it) })
    }
}
