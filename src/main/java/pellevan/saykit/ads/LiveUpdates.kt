package pellevan.saykit.ads

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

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
 * The live server's answer: new ads settings, timers, flags and groups, and bids for the bid flow.
 */
class LiveUpdatesResponse(
    val settings: JsonObject? = null,
    val timers: Map<String, Int>? = null,
    val flags: Map<String, Flag>? = null,
    val groups: List<String>? = null,
    val bids: List<Bid>? = null,
)

/**
 * The live server: live updates and the timer config, POSTed as JSON to https://live.example/live/..., and a game's own
 * requests, to the URL it gives.
 */
class LiveServerApi {
    suspend fun requestLiveUpdatesV3(payload: LiveUpdatesPayload): LiveUpdatesResponse? {
        val text = RemoteConfigManager.postJsonToNetwork(RemoteConfigManager.DEFAULT_TIMEOUT_SECONDS.seconds,
            GsonHolder.gson.toJson(payload), "https://live.example/live/updates".toHttpUrl()) ?: return null
        return runCatching { GsonHolder.gson.fromJson(text, LiveUpdatesResponse::class.java) }.getOrNull()
    }

    /** The answer's text at /live/server/[path], or null when the request failed. */
    suspend fun request(path: String, body: JsonElement?): String? = post("https://live.example/live/server/$path".toHttpUrl(), body)

    private suspend fun post(url: HttpUrl, body: JsonElement?): String? =
        RemoteConfigManager.postJsonToNetwork(RemoteConfigManager.DEFAULT_TIMEOUT_SECONDS.seconds, body?.toString() ?: "{}", url)

    /** Sends a game's own request to its URL; the answer, or why there is none, goes to its callback. */
    suspend fun request(request: LiveServerRequest) {
        val answer = request.url.toHttpUrlOrNull()?.let { post(it, request.body) }
        if (answer != null) request.callback.onResponse(answer) else request.callback.onError("Live server request failed: ${request.url}")
    }
}

/**
 * Applies live updates: one at a time (mutex), only once the config has loaded (justLoaded). Settings and flags (as 1
 * or 0) merge into the config's ads settings, timers into the default ads group, groups become the config's applied
 * experiments. Bids that arrive go to the bid flow.
 */
class LiveUpdatesInteractor(components: SayKitContainer) {
    val mutex = Mutex()
    @Volatile var justLoaded = false
    val logger: Logger get() = Locator.logger.value
    val configProvider: RemoteConfigHolder = components.settings
    val api = LiveServerApi()
    val bids = MutableSharedFlow<Bid>(extraBufferCapacity = 16)

    /** A setting that does not fit the config is logged and sent as sk_exception; the rest of the answer still applies. */
    fun applyUpdate(settings: JsonObject?) {
        settings ?: return
        try {
            ConfigJsonHelper.mergeJson(configProvider.config, JsonObject().apply { add("ads_settings", settings) }.toString())
        } catch (ex: Exception) {
            val methodName = "[LiveUpdates][Interactor][applyUpdate]"
            logger.error(methodName, ex)
            Locator.eventSender.value.sendEvent("sk_exception", value = methodName, extra = ex.message)
            Locator.crashReporter.value.crashlytics.recordException(ex)
        }
    }

    @JvmName("applyTimers")
    fun applyUpdate(timers: Map<String, Int>?) {
        timers ?: return
        configProvider.config.findDefaultAdsGroup()?.let { it.timers = it.timers + timers }
    }

    @JvmName("applyFlags")
    fun applyUpdate(flags: Map<String, Flag>?) {
        flags ?: return
        applyUpdate(GsonHolder.gson.toJsonTree(flags).asJsonObject)
    }

    @JvmName("applyGroups")
    fun applyUpdate(groups: List<String>?) {
        groups ?: return
        configProvider.config.runtime.applied_experiments = groups.joinToString(",")
    }

    fun onUpdatesApplied() {
        logger.log("[LiveUpdates][Interactor] updates applied")
        RemoteConfigManager.applyConfig(configProvider.config)
    }
}

/** Ticks at the interval, from one interval after it is collected: the live updates' and the display schedule's. */
fun ticker(interval: Duration): Flow<Unit> = flow {
    while (true) {
        delay(interval)
        emit(Unit)
    }
}
