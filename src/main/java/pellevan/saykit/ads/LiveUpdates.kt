package pellevan.saykit.ads

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A live-update request: what kind it is and the ad it is about. The request kinds below add their own fields.
 */
interface LiveUpdatesRequest {
    fun kind(): String

    fun adInfo(): String?
}

interface AdTypeRequest : LiveUpdatesRequest {
    fun adType(): AdType?
}

interface AdTypeTestGroupsRequest : LiveUpdatesRequest {
    fun adType(): AdType?

    fun testGroups(): List<String>?
}

interface AdTypeChangeRequest : LiveUpdatesRequest {
    fun adType(): AdType?
}

interface AbGroupRequest : LiveUpdatesRequest {
    fun abGroup(): String?
}

interface IronSourceIdRequest : LiveUpdatesRequest {
    fun gotIronSourceId(): Boolean
}

interface IronSourceRequest : LiveUpdatesRequest {
    fun gotIronSourceId(): Boolean
}

/** The ad type's name as the live server spells it. */
fun AdType.asText(): String = name.lowercase()

/**
 * The periodic request of a session: its id and label.
 */
class LiveUpdateParams(val sessionId: String, val sessionLabel: String) : LiveUpdatesRequest {
    override fun kind() = "tick"

    override fun adInfo(): String? = null
}

/**
 * The body of a live-update request.
 */
class LiveUpdatesPayload(
    val kind: String,
    val adInfo: String?,
    val gotIronSourceId: Boolean,
    val adType: String?,
    val defaultTimers: Map<String, Int>?,
    val testGroups: List<String>?,
    val abGroup: String?,
    val session: String? = null,
    val label: String? = null,
)

/**
 * The live server's answer: new ads settings, timers, flags and groups.
 */
class LiveUpdatesResponse(
    val settings: JsonObject? = null,
    val timers: Map<String, Int>? = null,
    val flags: Map<String, Flag>? = null,
    val groups: List<String>? = null,
)

/**
 * The live server: live updates, and a game's own requests, POSTed as JSON to https://live.example/live/...
 */
class LiveServerApi(private val bidCache: BidCache) {
    suspend fun requestLiveUpdatesV3(payload: LiveUpdatesPayload): LiveUpdatesResponse? {
        val body = GsonHolder.gson.toJsonTree(payload).asJsonObject.apply {
            addProperty("session", bidCache.sessionId)
            addProperty("label", bidCache.sessionLabel)
        }
        val text = RemoteConfigManager.postJsonToNetwork(RemoteConfigManager.DEFAULT_TIMEOUT_SECONDS.seconds, body.toString(),
            "https://live.example/live/updates".toHttpUrl()) ?: return null
        return runCatching { GsonHolder.gson.fromJson(text, LiveUpdatesResponse::class.java) }.getOrNull()
    }

    suspend fun request(path: String, body: JsonElement?): String? =
        RemoteConfigManager.postJsonToNetwork(RemoteConfigManager.DEFAULT_TIMEOUT_SECONDS.seconds, body?.toString() ?: "{}",
            "https://live.example/live/server/$path".toHttpUrl())
}

/**
 * Applies live updates: one at a time (mutex), only once the config has loaded (justLoaded). Settings merge into the
 * config's ads settings, timers into the default ads group, flags and groups are kept for the ads to read. Bids that
 * arrive go to the bid flow.
 */
class LiveUpdatesInteractor(bidCache: BidCache) {
    val mutex = Mutex()
    @Volatile var justLoaded = false
    val logger: Logger get() = Locator.logger.value
    val configProvider = RemoteConfigHolder()
    val api = LiveServerApi(bidCache)
    val bids = MutableSharedFlow<Bid>(extraBufferCapacity = 16)
    var flags: Map<String, Flag> = emptyMap()
        private set
    var groups: List<String> = emptyList()
        private set
    var appliedCount = 0
        private set

    fun applyUpdate(settings: JsonObject?) {
        settings ?: return
        ConfigJsonHelper.mergeJson(configProvider.config, JsonObject().apply { add("ads_settings", settings) }.toString())
    }

    @JvmName("applyTimers")
    fun applyUpdate(timers: Map<String, Int>?) {
        timers ?: return
        configProvider.config.findDefaultAdsGroup()?.let { it.timers = it.timers + timers }
    }

    @JvmName("applyFlags")
    fun applyUpdate(flags: Map<String, Flag>?) {
        flags?.let { this.flags = it }
    }

    @JvmName("applyGroups")
    fun applyUpdate(groups: List<String>?) {
        groups?.let { this.groups = it }
    }

    fun onUpdatesApplied() {
        appliedCount++
        logger.log("[LiveUpdates][Interactor] updates applied: flags=$flags groups=$groups")
    }
}
