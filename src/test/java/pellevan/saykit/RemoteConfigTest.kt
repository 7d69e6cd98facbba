/*
 * Tests remote config loading and reloading against the test backend. Host resets
 * RemoteConfigManager's static state on each start, so a config read from the manager comes from
 * the latest start. sent() calls e() once and then waits until the backend holds an event with
 * that name, and with that extra if one is given, and returns all such events. requests() filters
 * the recorded requests by path. useAppKeyWithoutAsset changes the appKey in the app's metadata to
 * other_key, and the SDK then warns that a config cannot be loaded. Other tests call mergeJson,
 * deserializeConfigBlocks and applyConfig directly.
 */
package pellevan.saykit

import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.ConfigJsonHelper
import pellevan.saykit.ads.Flag
import pellevan.saykit.ads.GsonHolder
import pellevan.saykit.ads.RemoteConfig
import pellevan.saykit.ads.RemoteConfigManager
import pellevan.saykit.ads.SayKitLog

/** J8 remote config and J9 manual reload, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    @get:Rule
    val host = Host()

    private fun sent(name: String, extra: String? = null): List<JsonObject> {
        // The lambda reads the backend's events again on each call, so the wait sees events that
        // arrive later.
        val matching = { host.backend.events().filter { it["event"].asString == name && (extra == null || it["extra"].asString == extra) } }
        host.sdk.endpointClient.endpoint.e()
        Host.waitFor { matching().isNotEmpty() }
        return matching()
    }

    private fun requests(path: String) = host.backend.requests().filter { it.path == path }

    /**
     * The mutable package info lets the test change the installed app's metadata before the SDK
     * starts and reads it.
     */
    private fun useAppKeyWithoutAsset() = shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName)
        .applicationInfo!!.metaData.putString("pellevan.saykit.appKey", "other_key")

    @Test
    fun embeddedConfigIsRefreshedWithV2BlocksAndCachedThenTheCacheWinsOnTheNextStart() {
        val sdk = host.startAndLoad()
        val config = RemoteConfigManager.config
        // A v of 2 in the attribution body shows that the refresh asked for the v2 answer.
        assertEquals(2, JsonParser.parseString(requests("/live/attribution").single().bodyText()).asJsonObject["v"].asInt)
        // The gzip block changes one setting and appends a place; the brotli block replaces runtime whole.
        assertEquals(45, config.ads_settings.interstitial_timeout)
        // The place shop is appended after the embedded level_end.
        assertEquals(listOf("level_end", "shop"), config.ads_places.map { it.place })
        assertEquals("h2", config.runtime.hash)
        // request_config_timeout is 0 because the brotli block replaced runtime whole, and the
        // value is absent from that block.
        assertEquals(0, config.runtime.request_config_timeout)
        assertEquals("""{"coins":50}""", config.gameSettingsJson)
        // The cache file is named config_, then the appKey, then _1.4.json. It holds the merged
        // config's JSON, not the raw answer.
        assertEquals(ConfigJsonHelper.toJson(config), File(sdk.sdkStorage.directory, "config_demo_key_1.4.json").readText())
        assertEquals("embedded", sent("config_loaded").first()["extra"].asString)
        // The experiments event carries exp_b in extra and exp_0 in extra2.
        assertEquals(listOf("exp_b", "exp_0"), sent("sk_experiments").single().let { listOf(it["extra"].asString, it["extra2"].asString) })

        // A second start on the same app data loads from the cache, so config_loaded now reports
        // cached.
        host.startAndLoad()
        assertEquals(1, sent("config_loaded", "cached").size)
    }

    @Test
    fun withoutAssetOrCacheTheV1AnswerIsAppliedAndCachedAsReceived() {
        useAppKeyWithoutAsset()
        // Setting disable_rc_v2 to 1 in the served config makes the SDK ask for the v1 answer,
        // with v equal to 1 in the body.
        File(host.docs, "config.json").let { it.writeText(it.readText().replace("\"disable_rc_v2\": 0", "\"disable_rc_v2\": 1")) }
        val sdk = host.startAndLoad()
        assertTrue(sent("sk_warning").single()["extra"].asString.contains("cannot be loaded"))
        assertEquals(1, JsonParser.parseString(requests("/live/attribution").single().bodyText()).asJsonObject["v"].asInt)
        assertEquals("h1", RemoteConfigManager.config.runtime.hash)
        // A v1 answer is cached as received: the file text equals the served text.
        assertEquals(File(host.docs, "config.json").readText(), File(sdk.sdkStorage.directory, "config_other_key_1.4.json").readText())
        val loaded = sent("config_loaded").single()
        // param1 is the load time (0 on Robolectric's paused clock), not disable_rc_v2; a v1 answer has no blocks
        assertEquals(listOf("network", "v1", "0", "0"), listOf("extra", "extra2", "param1", "param2").map { loaded[it].asString })
        // With a v1 answer the experiments event has an empty extra2.
        assertEquals("", sent("sk_experiments").single()["extra2"].asString)
    }

    @Test
    fun aConfigThatCannotBeLoadedOrParsedKeepsTheLiveOne() {
        useAppKeyWithoutAsset()
        File(host.docs, "config.json").writeText("not json")
        host.startAndLoad()
        // A config that cannot be parsed never marks the manager initialized, so awaitInitialized
        // throws IllegalStateException.
        assertFalse(RemoteConfigManager.initialized)
        assertThrows(IllegalStateException::class.java) { runBlocking { RemoteConfigManager.awaitInitialized() } }
        sent("sk_exception", "[RemoteConfigManager][deserializeConfig]")
        // The hash stays "", the value in the fresh RemoteConfig that Host set before this start.
        assertEquals("", RemoteConfigManager.config.runtime.hash)
    }

    @Test
    fun aDispatchedUpdateAndAManualReloadRefreshAndCallTheGameTheReloadOnlyOnReloadConfig1() {
        host.startAndLoad()
        val calledOn = CopyOnWriteArrayList<String>()
        // The callback records the name of each thread it runs on; the later check expects threads
        // of the coroutines Default dispatcher.
        SayKit.setRemoteConfigUpdatedCallback { calledOn.add(Thread.currentThread().name) }
        SayKit.dispatchConfigUpdate()
        Host.waitFor { calledOn.size == 1 }
        // The dispatched update sends one more attribution request, the second in total.
        assertEquals(2, requests("/live/attribution").size)
        SayKit.reloadConfigManually("src")
        Host.waitFor { calledOn.size == 2 }
        // The manual reload posts the source as the JSON body to the migrate path and sends the
        // app key, config hash, SDK and app versions in the query.
        val migrate = requests("/live/migrate").single()
        assertEquals("""{"source": "src"}""", migrate.bodyText())
        listOf("appKey=demo_key", "config_version=h2", "saykit=2", "version=1.4").forEach { assertTrue(migrate.query.contains(it)) }
        // The third attribution request and the second callback show that the served migrate
        // answer led to a refresh.
        assertEquals(3, requests("/live/attribution").size)
        assertTrue(calledOn.all { it.startsWith("DefaultDispatcher") })

        // The answers 0 for reloadConfig, no reloadConfig at all, and text that is not JSON must
        // neither refetch nor call the game, so the counts stay 3 and 2.
        for (answer in listOf("""{"reloadConfig": 0}""", "{}", "not json")) {
            File(host.docs, "migrate.json").writeText(answer)
            runBlocking { RemoteConfigManager.reloadConfigManually("src") }
        }
        assertEquals(3, requests("/live/attribution").size)
        assertEquals(2, calledOn.size)
    }

    @Test
    fun mergeJsonReplacesListEntriesByKeyAndChangesSettingsInPlace() {
        val config = RemoteConfig()
        // The first merge sets three places and two ads settings, and a runtime with hash x and
        // segment 2.
        ConfigJsonHelper.mergeJson(config, """{"ads_places": [{"place": "a"}, {"place": "b"}, {"place": "c"}],
            "ads_settings": {"interstitial_timeout": 30, "banner_placement": "top"}, "runtime": {"hash": "x", "segment": 2}}""")
        ConfigJsonHelper.mergeJson(config, """{"ads_places": [{"place": "b"}], "ads_settings": {"interstitial_timeout": 40},
            "runtime": {"hash": "y"}, "game_settings": {"k": [1, 2]}}""")
        // List entries are matched by place: the second merge replaces b and moves it to the end,
        // so a, b, c becomes a, c, b.
        assertEquals(listOf("a", "c", "b"), config.ads_places.map { it.place })
        assertEquals(40, config.ads_settings.interstitial_timeout)
        // ads_settings is changed field by field: the timeout becomes 40 and banner_placement
        // keeps top.
        assertEquals("top", config.ads_settings.banner_placement)
        // runtime is replaced whole, so segment, absent from the second merge, returns to its
        // default of 0.
        assertEquals(0, config.runtime.segment)
        assertEquals("""{"k":[1,2]}""", config.gameSettingsJson)
        // A JSON root that is not an object is rejected with an exception.
        assertThrows(Exception::class.java) { ConfigJsonHelper.mergeJson(config, "[1]") }
        assertEquals("y", config.deepCopy().runtime.hash)
    }

    @Test
    fun blocksAreReadByTheirLayoutAndAnUnknownCompressionFails() {
        // A block is a 4-byte type, a 4-byte length and the data, in ByteBuffer's default
        // big-endian order. The whole payload is a 4-byte block count followed by the blocks.
        fun block(type: Int, data: ByteArray) = ByteBuffer.allocate(8 + data.size).putInt(type).putInt(data.size).put(data).array()
        val gzip = ByteArrayOutputStream().also { GZIPOutputStream(it).use { out -> out.write("""{"runtime": {"hash": "z"}}""".toByteArray()) } }.toByteArray()
        val config = RemoteConfig()
        // The count 1 is followed by one type-1 block of gzip data, and the return value is the
        // number of blocks applied, here 1.
        assertEquals(1, RemoteConfigManager.deserializeConfigBlocks(ByteBuffer.allocate(4).putInt(1).array() + block(1, gzip), config))
        assertEquals("z", config.runtime.hash)
        // Four zero bytes give a count of zero, so nothing is applied and 0 is returned.
        assertEquals(0, RemoteConfigManager.deserializeConfigBlocks(ByteArray(4), config))
        assertThrows(IllegalArgumentException::class.java) {
            // Type 7 is no compression the reader knows, so it throws IllegalArgumentException.
            RemoteConfigManager.deserializeConfigBlocks(ByteBuffer.allocate(4).putInt(1).array() + block(7, gzip), config)
        }
    }

    @Test
    fun flagsAreOneOrZeroAndTheDebugLevelSwitchesLogging() {
        // Flag.ON serializes as 1, and a 2 reads back as OFF.
        assertEquals("1", GsonHolder.gson.toJson(Flag.ON))
        assertEquals(Flag.OFF, GsonHolder.gson.fromJson("2", Flag::class.java))
        // debug 1 with debugMode true turns on SayKitLog's debug flag, its logger and the Facebook
        // SDK's debug mode; 0 and false turn all three off again.
        val config = RemoteConfig().apply { runtime.debug = 1; runtime.debugMode = true }
        RemoteConfigManager.applyConfig(config)
        assertTrue(SayKitLog.debugEnabled && SayKitLog.logger().enabled && FacebookSdk.isDebugEnabled())
        config.runtime.debug = 0
        config.runtime.debugMode = false
        RemoteConfigManager.applyConfig(config)
        assertFalse(SayKitLog.debugEnabled || SayKitLog.logger().enabled || FacebookSdk.isDebugEnabled())
    }
}
