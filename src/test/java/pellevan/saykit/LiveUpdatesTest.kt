/*
 * Tests the live-update tick and a game's own live-server requests against the test backend.
 * tick() wraps the SDK's bid cache in a LiveUpdatesTickCollector and emits one Unit inside
 * runBlocking, so the tick has finished when it returns. updates() filters the backend's recorded
 * requests to the updates path, which lets each test count requests and read
 * RemoteConfigManager.config right after a tick. serve rewrites or deletes files in the Host's
 * copied backend folder, which changes what the backend answers. The tests cover the body sent,
 * the justLoaded gate, a failed answer, flags applied after settings, the interactor's mutex, a
 * wrongly typed setting, and requestLiveServer's callback.
 */
package pellevan.saykit

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.Host.waitFor
import pellevan.saykit.ads.ConfigJsonHelper
import pellevan.saykit.ads.LiveUpdatesTickCollector
import pellevan.saykit.ads.RemoteConfigManager
import pellevan.saykit.ads.SayKitContainer
import pellevan.saykit.ads.findDefaultAdsGroup

/** Replaces each named document the backend stand-in serves (null: removed). */
fun Host.serve(vararg documents: Pair<String, String?>): File {
    // A null text deletes the file so that the backend has nothing to serve under that name; any
    // other text replaces the file. The folder is returned so that a test can rewrite a file
    // later.
    documents.forEach { (name, text) -> File(docs, name).run { if (text == null) delete() else writeText(text) } }
    return docs
}

/** J13: live-update ticks and a game's own live-server requests. */
@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    @get:Rule val host = Host()

    private fun updates() = host.backend.requests().filter { it.path == "/live/updates" }

    private fun tick(sdk: SayKitContainer) = runBlocking { LiveUpdatesTickCollector(sdk.bidCache).emit(Unit) }

    @Test
    fun aTickSendsTheCurrentSessionAndAppliesTheAnswerAndItsBids() {
        val sdk = host.startAndLoad()
        // A tick sends nothing until justLoaded is true, so the test waits for it.
        waitFor { sdk.liveUpdatesInteractor.justLoaded }
        // The session id set on the bid cache is what the tick must send in its body.
        sdk.bidCache.sessionId = "session-2"
        tick(sdk)
        val body = JsonParser.parseString(updates().single().bodyText()).asJsonObject
        assertEquals("tick", body["kind"].asString)
        assertEquals("session-2", body["session"].asString)
        // The label carries the start count in its text form.
        assertEquals(sdk.analyticsState.startCount.toString(), body["label"].asString)
        val config = RemoteConfigManager.config
        // These values come from the served live-updates answer, so they show that the answer was
        // merged into the live config.
        assertEquals(40, config.ads_settings.interstitial_timeout)
        assertEquals(1, config.ads_settings.post_bidding_fetch)
        assertEquals(30, config.findDefaultAdsGroup()!!.timers["interstitial"])
        assertEquals("live_b", config.runtime.applied_experiments)
        // The floors are applied after the tick returns, so the test waits for them; the bid
        // signals then hold the served token.
        waitFor { sdk.bidCache.floors == listOf(1.5f) }
        assertEquals("t1", sdk.bidCache.signals()!!.single().token)
    }

    @Test
    fun noRequestBeforeTheConfigLoadedNothingFromAFailedAnswerFlagsAfterSettingsAndOneRequestAtATime() {
        // With the file deleted, the backend has no live-updates answer, so every tick in this
        // test fails until the file is written again.
        val folder = host.serve("live_updates.json" to null)
        val sdk = host.startAndLoad()
        val interactor = sdk.liveUpdatesInteractor
        waitFor { interactor.justLoaded }
        // With justLoaded false the tick must send no request at all.
        interactor.justLoaded = false
        tick(sdk)
        assertTrue(updates().isEmpty())

        interactor.justLoaded = true
        val before = ConfigJsonHelper.toJson(RemoteConfigManager.config)
        tick(sdk)
        assertEquals(1, updates().size)
        // The failed answer leaves the config's JSON exactly as it was before the tick.
        assertEquals(before, ConfigJsonHelper.toJson(RemoteConfigManager.config))

        // Settings and flags both set post_bidding_fetch, 0 and 1. A final value of 1 shows that
        // flags are applied after settings.
        File(folder, "live_updates.json").writeText("""{"settings": {"post_bidding_fetch": 0}, "flags": {"post_bidding_fetch": 1}}""")
        // Holding the mutex blocks the next tick. That tick is launched on the SDK scope so the
        // test keeps running, and 300 ms later only the first request exists.
        runBlocking { interactor.mutex.lock() }
        sdk.scope.launch { LiveUpdatesTickCollector(sdk.bidCache).emit(Unit) }
        Thread.sleep(300)
        assertEquals(1, updates().size)
        // Releasing the mutex lets the blocked tick send its request and apply the new answer.
        interactor.mutex.unlock()
        waitFor { updates().size == 2 && RemoteConfigManager.config.ads_settings.post_bidding_fetch == 1 }
    }

    @Test
    fun aSettingOfTheWrongTypeIsReportedAndTheNextTickStillApplies() {
        // interstitial_timeout is given a string where a number is expected, while the groups are
        // still valid.
        val folder = host.serve("live_updates.json" to """{"settings": {"interstitial_timeout": "soon"}, "groups": ["g1"]}""")
        val sdk = host.startAndLoad()
        waitFor { sdk.liveUpdatesInteractor.justLoaded }
        tick(sdk)
        // The groups are applied even though a setting in the same answer has the wrong type.
        assertEquals("g1", RemoteConfigManager.config.runtime.applied_experiments)
        // The type error is reported as an sk_exception event. e() is called on each try while the
        // test waits for that event.
        waitFor { sdk.endpointClient.endpoint.e(); host.backend.events().any { it["event"].asString == "sk_exception" } }
        File(folder, "live_updates.json").writeText("""{"settings": {"interstitial_timeout": 50}}""")
        tick(sdk)
        // The next tick applies a valid value, so the earlier error does not block later answers.
        assertEquals(50, RemoteConfigManager.config.ads_settings.interstitial_timeout)
    }

    @Test
    fun aGamesLiveServerRequestAnswersThroughItsCallback() {
        host.start()
        val answers = CopyOnWriteArrayList<String>()
        val callback = object : SayKitRequestLiveServerCallback {
            override fun onResponse(response: String) { answers.add("answer $response") }
            override fun onError(error: String) { answers.add("error $error") }
        }
        // The JSON body {"top":3} is posted to the leaderboard path, and the answer text is passed
        // to onResponse.
        SayKit.requestLiveServer("https://live.example/live/server/leaderboard", JsonObject().apply { addProperty("top", 3) }, callback)
        waitFor { answers.size == 1 }
        assertTrue(answers[0], answers[0].startsWith("answer {\"top\": [{\"name\": \"player\""))
        assertEquals("{\"top\":3}", host.backend.requests().last { it.path == "/live/server/leaderboard" }.bodyText())
        // A request that fails reaches onError with a message that names the request's url.
        SayKit.requestLiveServer("missing", null, callback)
        waitFor { answers.size == 2 }
        assertEquals("error Live server request failed: missing", answers[1])
    }
}
