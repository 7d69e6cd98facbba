/*
 * Drives interstitial and rewarded ad loading, selection, reloads and post-bidding through a
 * started SDK. Before each start, AdsTestBase writes an ads_settings block into the v2 config file
 * under host.docs; it can also seed the bid cache, and it builds an activity to show ads in. Its
 * @Before resets the static manager flags and MaxFillTable. The tests then set, per ad unit, a
 * network and revenue or a no-fill. Results are read from loader state and from analytics events,
 * which event() polls from the backend until enough have arrived.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.os.Looper
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxFillTable
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.Host
import pellevan.saykit.SayKit

/** Starts the SDK with MAX and Amazon on, these ads_settings (a v2 config block) and an activity to show ads in. */
abstract class AdsTestBase {
    @get:Rule val host: Host = Host()
    /**
     * Set only by start; a test that reads it before calling start fails with an uninitialized
     * lateinit error.
     */
    lateinit var sdk: SayKitContainer

    @Before
    fun reset() {
        MaxFillTable.clear()
        InterstitialManager.isLoadFailed = false
        RewardedAdManager.loadCount = 0
        RewardedAdManager.rewardFailed = false
    }

    /**
     * settings is pasted after the fixed keys inside the ads_settings object, so it must be one or
     * more "key": value pairs with no braces and no leading comma. A bid, when given, is stored in
     * the bid cache before the activity is built.
     */
    fun start(settings: String, bid: Float? = null) {
        File(host.docs, "v2/01-ads.gzip.json").writeText(
            """{"ads_settings": {"maxsdk_enabled": 1, "amazon_aps_enabled": 1, "amazon_aps_app_id": "amz", $settings}}""")
        sdk = host.start()
        bid?.let { sdk.bidCache.storeBid(Bid(it, null)) }
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** The [count]th event of this name that reached the backend. */
    fun event(name: String, count: Int = 1): JsonObject {
        // A function rather than a list, so each poll reads the backend's events again.
        val named = { host.backend.events().filter { it["event"].asString == name } }
        // Each poll calls the endpoint before counting and stops once at least count events exist;
        // count is 1-based, so count 2 returns the second event.
        Host.waitFor { sdk.endpointClient.endpoint.e(); named().size >= count }
        return named()[count - 1]
    }

    /**
     * Runs the tasks queued on Robolectric's main looper, so posted callbacks finish before the
     * next assertion.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun placement(customData: String?) = JsonParser.parseString(customData).asJsonObject["placement"].asString
}

/** J11: interstitial ads. */
@RunWith(RobolectricTestRunner::class)
class InterstitialAdsTest : AdsTestBase() {
    private val loader get() = sdk.interstitialLoader
    /**
     * Finds the MAX ad object for a unit by its ad unit id; first throws NoSuchElementException
     * when no loader matches.
     */
    private fun max(unit: String) = loader.loaders.first { it.adUnitId == unit }
    /**
     * Reads the private selectedPriority field by reflection; the tests compare it with ShowReason
     * to see why the last show chose its ad.
     */
    private val reason get() =
        InterstitialLoader::class.java.getDeclaredField("selectedPriority").apply { isAccessible = true }.get(loader)

    private fun startWith(vararg units: String, more: String = "", bid: Float? = null) {
        // Builds the interstitial id array, so ("A", "B") gives ["A", "B"], and adds the Amazon
        // slot. A non-empty more must therefore begin with its own comma.
        start(""""maxsdk_interstitial_ids": [${units.joinToString { "\"$it\"" }}], "amazon_aps_inter_slot_id": "slot-i"$more""", bid)
        // Returns only once loaders exist and the first load walk after the start has ended.
        Host.waitFor { loader.loaders.isNotEmpty() && !loader.loading }
    }

    @Test
    fun interstitialsLoadFromTheStartAndTheBestIsShown() {
        MaxFillTable.fill("A", "netA", 0.02)
        MaxFillTable.fill("B", "netB", 0.05)
        startWith("A", "B", "C", bid = 0.5f)
        assertTrue(AppLovinSdk.getInstance(host.app).isInitialized)
        loader.loaders.forEach {
            assertEquals("true", it.getExtraParameter("disable_auto_retries"))
            assertEquals("slot-i", (it.getLocalExtraParameter("amazon_ad_response") as DTBAdResponse).slotUUID)
        }
        // C has no fill, and the cached bid of 0.5 makes A load as a floor ad priced 0.5, while B
        // loads as a default ad with no price.
        val a = loader.loadedAds.getValue("A")
        val b = loader.loadedAds.getValue("B")
        assertEquals(listOf(FloorType.Floor, 0.5f, FloorType.Default, null), listOf(a.floorType, a.price, b.floorType, b.price))
        // Only A and B hold ads, since C had no fill.
        assertEquals(setOf("A", "B"), loader.loadedAds.keys)
        assertTrue(event("interstitial_loaded", 2)["extra"].asString.endsWith("ad_unit=B;count=3;position=1"))

        SayKit.showInterstitial("level_end")
        // The show is asynchronous, so the test waits until B's custom data is set before checking
        // A's.
        Host.waitFor { max("B").lastCustomData != null }
        assertEquals("level_end", placement(max("B").lastCustomData))
        assertNull(max("A").lastCustomData)
        assertEquals(ShowReason.HighestRevenue, reason)
        // A holds only a floor ad: the walk skips it and loads B again
        assertTrue(event("interstitial_loaded", 3)["extra"].asString.contains("ad_unit=B"))
    }

    @Test
    fun floorsAreTriedOneByOneOnTheFirstUnitThenTheWalkGoesOn() {
        MaxFillTable.fill("B", "netB", 0.05)
        startWith("A", "B")
        // Clears the ads from the start's walk so the next load begins again at A; the two bids
        // then give A floors to try.
        loader.loadedAds.clear()
        sdk.bidCache.storeBid(Bid(0.1f, null))
        sdk.bidCache.storeBid(Bid(0.3f, null))
        val steps = mutableListOf<Any?>()
        // Drains what the start left queued on the main looper, so each runOneTask below moves
        // only the new walk forward.
        idle()
        loader.load()
        // Each round records index, floor and floor step, then moves the clock 3 s and runs one
        // main-looper task. A has no fill, so it tries the floors from the highest: 0.3 at step 0,
        // then 0.1 at step 1, then no floor. After that the walk moves to B at index 1.
        repeat(4) {
            steps.addAll(listOf(loader.currentIndex, loader.currentFloor, loader.floorStep))
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertEquals(listOf(0, 0.3f, 0, 0, 0.1f, 1, 0, null, null, 1, null, null), steps)
        assertFalse(loader.loading)
        assertEquals(3, event("interstitial_loaded", 2)["param1"].asInt)
    }

    @Test
    fun showPicksByRevenueThenPriorityAndDropsStaleEntries() {
        MaxFillTable.fill("A", "netA", 0.05)
        MaxFillTable.fill("B", "netB", 0.05)
        MaxFillTable.fill("C", "netC", 0.01)
        startWith("A", "B", "C")
        SayKit.showInterstitial("level_end")
        Host.waitFor { "A" !in loader.loadedAds }
        // A and B tie at 0.05, so the earlier unit A wins on priority, and showing removes it from
        // loadedAds.
        assertEquals(ShowReason.Priority, reason)
        max("C").setListener(null) // C's ad goes, unreported
        // With its listener gone, C's no-fill load leaves C's MAX object without an ad while
        // loadedAds still lists C.
        MaxFillTable.noFill("C")
        max("C").loadAd()
        idle()
        SayKit.showInterstitial("level_end")
        Host.waitFor { max("B").lastCustomData != null }
        // B is the only real ad left, so the reason is NothingElse; the stale C entry is dropped
        // from loadedAds instead of being shown.
        assertEquals(ShowReason.NothingElse, reason)
        assertNull(max("C").lastCustomData)
        assertFalse("C" in loader.loadedAds)
    }

    @Test
    fun reloadsAreReportedAndLosingTheLastAdLoadsAgain() {
        MaxFillTable.fill("A", "netA", 0.02)
        MaxFillTable.fill("B", "netB", 0.05)
        startWith("A", "B")
        // Thirty seconds pass between B's first load and its reload at 0.07.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        MaxFillTable.fill("B", "netB", 0.07)
        max("B").loadAd() // MAX reloads B's ad
        val reloaded = event("interstitial_reloaded")
        // param2 30 matches those 30 s. extra holds the new revenue 0.07 and extra2 the old 0.05.
        assertEquals(listOf(1, 30), listOf(reloaded["param1"].asInt, reloaded["param2"].asInt))
        assertTrue(reloaded["extra"].asString.contains("revenue=0.07") && reloaded["extra2"].asString.contains("revenue=0.05"))

        // A failed reload removes B and leaves A, and no new walk starts while A remains.
        MaxFillTable.noFill("B")
        max("B").loadAd()
        assertEquals("MaxError(code=204, message=No Fill)", event("interstitial_reload_failed")["extra"].asString)
        assertEquals(setOf("A"), loader.loadedAds.keys)
        assertFalse(loader.loading)
        // A, the last ad, now fails too; losing it starts a walk that finds B filled again.
        MaxFillTable.noFill("A")
        MaxFillTable.fill("B", "netB", 0.05)
        max("A").loadAd()
        Host.waitFor { loader.loadedAds.keys == setOf("B") }
    }

    @Test
    fun postBiddingFetchAnnouncesTheBestAdAndLoadsOnElseTheCacheEndsTheLoad() {
        MaxFillTable.fill("A", "netA", 0.05)
        startWith("A", "B", more = """, "maxsdk_interstitial_post_id": "P", "post_bidding_fetch": 1, "post_bidding_coef": 1.5""")
        Host.waitFor { sdk.interstitialPlatform.interstitialAd != null }
        // The live remote config object is changed directly, so the next load sees these values.
        val settings = RemoteConfigManager.config.ads_settings
        settings.post_bidding_times = 1
        MaxFillTable.fill("B", "netB", 0.02)
        MaxFillTable.fill("P", "netP", 0.09)
        loader.load() // A holds an ad: the walk skips it and loads B
        Host.waitFor { sdk.interstitialPlatform.userdataAd != null && "B" in loader.loadedAds }
        // A's 0.05 revenue times post_bidding_coef 1.5 gives 0.075, the price given to the
        // post-bidding ad.
        assertEquals(0.075f, sdk.interstitialPlatform.userdataAd!!.price)

        // With fetch off and A still loaded, this load ends from the cache and B is not loaded.
        settings.post_bidding_fetch = 0
        loader.loadedAds.remove("B")
        loader.load()
        idle()
        assertEquals(setOf("A"), loader.loadedAds.keys)
        loader.loadedAds.clear()
        // The second load finds the first still running, and that skip is reported as an
        // sk_warning event.
        loader.load()
        loader.load()
        assertEquals("[AdInterstitialLoader][load] skip loading, already in progress", event("sk_warning")["extra"].asString)
    }
}

/** J12: rewarded ads. */
@RunWith(RobolectricTestRunner::class)
class RewardedAdsTest : AdsTestBase() {
    private val loader get() = sdk.rewardedLoader
    private val platform get() = sdk.rewardedPlatform
    /**
     * Reads the MAX rewarded instance kept for this unit id, the one the SDK loads and shows.
     */
    private fun max(unit: String) = MaxRewardedAd.getInstance(unit, null, null)

    private fun startWith(times: Int, post: String = "RP") {
        start(""""maxsdk_rewarded_ids": ["RA", "RB"], "maxsdk_rewarded_post_id": "$post", "post_bidding_times": $times,
            "amazon_aps_rewarded_slot_id": "slot-r"""")
        // Also waits for the platform's rewarded ad, so the post-bidding side is ready before a
        // test goes on.
        Host.waitFor { loader.loaders.isNotEmpty() && !loader.loading && platform.rewardedAd != null }
    }

    @Test
    fun rewardedAdsLoadFromTheStartAndTheBestIsShownAndRewarded() {
        val hub = mutableListOf<AdEvent>()
        // Collects every hub event into hub, starting at once on the calling thread; the job is
        // cancelled at the end of the test.
        val hubJob = CoroutineScope(Dispatchers.Unconfined).launch { EventHub.events.toList(hub) }
        MaxFillTable.fill("RA", "netA", 0.01)
        MaxFillTable.fill("RB", "netB", 0.03)
        MaxFillTable.fill("RP", "netP", 0.04)
        startWith(1)
        Host.waitFor { platform.userdataAd != null }
        loader.loaders.forEach {
            assertEquals("true", it.getExtraParameter("disable_auto_retries"))
            assertEquals("slot-r", (it.getLocalExtraParameter("amazon_ad_response") as DTBAdResponse).slotUUID)
        }
        // Both waterfall units, RA and RB, were loaded.
        assertEquals(2, RewardedAdManager.loadCount)
        assertTrue(event("rewarded_loaded", 2)["extra"].asString.endsWith("ad_unit=RB;count=2;position=2"))

        SayKit.showRewarded("shop") // the post-bidding ad pays most
        assertTrue(event("rewarded_received")["extra"].asString.endsWith("ad_unit=RP"))
        // The post-bidding unit gets the plain placement as its custom data, while RB below gets
        // JSON with a placement field.
        assertEquals("shop", max("RP").lastCustomData)
        assertEquals(ShowReason.HighestRevenue, loader.selectionReason)
        assertTrue(RewardedAdManager.showRewardedCompleted)
        Host.waitFor { platform.loadedAd == null && !RewardedAdManager.rewardReady }

        SayKit.showRewarded("shop")
        Host.waitFor { max("RB").lastCustomData != null }
        assertEquals("shop", placement(max("RB").lastCustomData))
        assertEquals(ShowReason.HighestRevenue, loader.selectionReason)
        Host.waitFor { hub.filterIsInstance<RewardedImpressionEvent>().size == 2 }
        // Impressions came from RP and then RB; the uncached load events name only the waterfall
        // units RA and RB.
        assertEquals(listOf("RP", "RB"), hub.filterIsInstance<RewardedImpressionEvent>().map { it.data!!.adUnitId })
        assertEquals(listOf("RA", "RB"), hub.filterIsInstance<RewardedLoadEvent>().filter { !it.cached }.map { it.data!!.adUnitId })
        hubJob.cancel()
    }

    @Test
    fun postBiddingFloorNullResultReloadsAndRewardFlags() {
        startWith(0, "RQ")
        // Set by hand, so the test can see that the failed show clears it.
        RewardedAdManager.rewardReady = true
        platform.show("shop", null) // no ad to display
        Host.waitFor { RewardedAdManager.rewardFailed }
        assertFalse(RewardedAdManager.rewardReady)

        MaxFillTable.fill("RQ", "netP", 0.04)
        // awaitAd hands 0.5 to RQ as the extra parameter checked below, and it resolves with the
        // loaded ad at RQ's 0.04 revenue.
        val first = sdk.scope.async { platform.awaitAd(0.5f) }
        Host.waitFor { first.isCompleted }
        assertEquals("0.5", max("RQ").getExtraParameter("jC7Fp"))
        val loaded = runBlocking { first.await() }!!
        assertEquals(0.04, loaded.ad.revenue, 0.0)
        MaxFillTable.noFill("RQ")
        // With RQ unfilled, awaitAd completes with null instead of throwing.
        val second = sdk.scope.async { platform.awaitAd(0.6f) }
        Host.waitFor { second.isCompleted }
        assertNull(runBlocking { second.await() })

        // Making loaded the current ad lets RQ's reloads be tracked. Twenty seconds later a fill
        // sends rewarded_reloaded with param2 20, and a no-fill sends rewarded_reload_failed and
        // clears loadedAd.
        platform.loadedAd = loaded
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        MaxFillTable.fill("RQ", "netP", 0.06)
        max("RQ").loadAd()
        val reloaded = event("rewarded_reloaded")
        assertEquals(listOf(1, 20), listOf(reloaded["param1"].asInt, reloaded["param2"].asInt))
        MaxFillTable.noFill("RQ")
        max("RQ").loadAd()
        assertEquals("MaxError(code=204, message=No Fill)", event("rewarded_reload_failed")["extra"].asString)
        assertNull(platform.loadedAd)

        // RA loads and is then lost on reload. With no other ad left, the loss starts a walk that
        // loads RB and sends a second reload-failed event.
        MaxFillTable.fill("RA", "netA", 0.01)
        loader.load()
        Host.waitFor { "RA" in loader.loadedAds }
        MaxFillTable.noFill("RA")
        MaxFillTable.fill("RB", "netB", 0.03)
        max("RA").loadAd() // the last ad is lost: a new walk loads RB
        Host.waitFor { loader.loadedAds.keys == setOf("RB") }
        event("rewarded_reload_failed", 2)
    }

    @Test
    fun withPostBiddingFetchALoadSkipsAUnitThatHoldsAnAdAndLoadsTheNext() {
        MaxFillTable.fill("RA", "netA", 0.01)
        startWith(0)
        Host.waitFor { "RA" in loader.loadedAds }
        // Set on the live config after the start, so only the load below sees it.
        RemoteConfigManager.config.ads_settings.post_bidding_fetch = 1
        MaxFillTable.fill("RB", "netB", 0.03)
        loader.load()
        Host.waitFor { loader.loadedAds.keys == setOf("RA", "RB") }
    }

    @Test
    fun showingWithNothingLoadedSendsSkErrorAndShowsNothing() {
        start(""""maxsdk_interstitial_ids": ["A", "B"], "maxsdk_rewarded_ids": ["RA"]""")
        // Nothing is filled. Waiting for the interstitial failure flag and the end of the rewarded
        // walk means both shows below find no ad.
        Host.waitFor { InterstitialManager.isLoadFailed && loader.loaders.isNotEmpty() && !loader.loading }
        SayKit.showInterstitial("level_end")
        SayKit.showRewarded("shop")
        event("sk_error", 2)
        // Both sk_error texts are compared as a set, so the order they arrive in does not matter.
        assertEquals(
            setOf("Attempts to show interstitial ad though none is loaded for placement=level_end",
                "Attempts to show rewarded ad though none is loaded for placement=shop"),
            host.backend.events().filter { it["event"].asString == "sk_error" }.map { it["extra"].asString }.toSet())
        assertNull(max("RA").lastCustomData)
    }
}
