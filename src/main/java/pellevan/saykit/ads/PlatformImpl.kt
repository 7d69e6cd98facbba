package pellevan.saykit.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import pellevan.shared.platform.CurrentDuration

/**
 * The post-bidding platform of one ad type: one extra MAX ad unit that, after the waterfall has an ad, is loaded with a
 * floor above that ad's revenue. An ad it wins is held here (userdataAd) and shown through it. The remote config's
 * post_bidding_* settings (PostBiddingConfig) say how often it tries and how far above the waterfall it bids.
 */
abstract class PlatformImpl(private val dependencies: SdkDependencies) : AdPlatform {
    abstract val adType: AdType
    abstract val loaderName: String

    abstract suspend fun load(activity: Activity, sdk: AppLovinSdk, adUnitId: String)

    abstract fun isReady(): Boolean

    abstract suspend fun awaitAd(minPrice: Float): LoadedAd?

    abstract fun show(rootActivity: Activity, placement: String?)

    val logger: Logger
        get() = dependencies.logger()

    val currentDuration: CurrentDuration
        get() = dependencies.currentDuration

    /** The ad this platform holds, and the placement it was last shown for. */
    @JvmField var loadedAd: LoadedAd? = null
    @JvmField var placement: String? = null
    private var requestFloor: Float? = null
    private var requestStart: Duration = Duration.ZERO
    private var bidding = false
    private var adUnitId: String? = null

    /** Everything the platform's MAX ad reports, for the ads' event collectors. */
    val platformEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 64)
    override val adEvents: Flow<AdEvent>
        get() = platformEvents

    val config: PostBiddingConfig
        get() = RemoteConfigManager.config.ads_settings.let {
            PostBiddingConfig(it.post_bidding_times, LoadMode.of(it.post_bidding_frequency), it.post_bidding_coef, it.post_bidding_retry_delay, it.post_bidding_fetch)
        }

    val loadMode: LoadMode?
        get() = config.frequency

    /** The held ad while it can still be shown. */
    val userdataAd: LoadedAd?
        get() = loadedAd?.takeIf { isReady() }

    /**
     * Creates the platform's MAX ad for its ad unit, once an activity is there: on the main thread, at once when there is
     * one, so the ad is there before the waterfall's first load.
     */
    fun init(sdk: AppLovinSdk, adUnitId: String?) {
        if (adUnitId.isNullOrEmpty()) return
        this.adUnitId = adUnitId
        dependencies.scope.launch(MainDispatcher, CoroutineStart.UNDISPATCHED) {
            val activity = (dependencies.activityProvider() as ActivityProviderImpl).awaitActivity()
            load(activity, sdk, adUnitId)
        }
    }

    /**
     * The waterfall has [best]: try to beat it with a floor of its revenue times the coefficient, up to
     * post_bidding_times attempts, post_bidding_retry_delay seconds apart.
     */
    fun notifyLoaded(best: LoadedAd) {
        if (adUnitId == null || bidding || userdataAd != null) return
        val config = config
        if (config.times <= 0) return
        bidding = true
        dependencies.scope.launch {
            try {
                repeat(config.times) { attempt ->
                    if (attempt > 0) delay(config.retryDelay.toDouble().seconds)
                    requestFloor = (best.ad.revenue * config.coefficient.coerceAtLeast(1f)).toFloat()
                    requestStart = currentDuration.value
                    val ad = awaitAd(requestFloor!!)
                    if (ad != null) {
                        loadedAd = ad
                        return@launch
                    }
                }
            } finally {
                bidding = false
            }
        }
    }

    /** Drops a held ad that can no longer be shown. */
    fun refresh() {
        if (loadedAd != null && !isReady()) loadedAd = null
    }

    /** Shows the held ad for the placement. */
    fun show(placement: String, reason: ShowReason?) {
        logger.log("[$loaderName][show] placement=$placement reason=$reason")
        this.placement = placement
        dependencies.scope.launch {
            val activity = (dependencies.activityProvider() as ActivityProviderImpl).awaitActivity()
            withContext(MainDispatcher) { show(activity, placement) }
        }
    }

    /** The record of an ad this platform loaded, with the floor it was requested at. */
    fun buildLoadedAd(ad: MaxAd): LoadedAd = LoadedAd(
        ad,
        if (requestFloor == null) FloorType.Default else FloorType.Floor,
        requestStart,
        currentDuration.value,
        requestFloor,
        null,
        null,
        true,
    )

    suspend fun runSuspending(block: suspend () -> Unit) = withContext(MainDispatcher) { block() }

    fun reset() {
        loadedAd = null
    }

    fun onLoaded(ad: MaxAd) {
        logger.log("[$loaderName][onLoaded] ad=$ad")
    }

    fun onLoadFailed(error: MaxError) {
        logger.log("[$loaderName][onLoadFailed] error=$error")
    }

    fun sendReloadFailure(scope: ProducerScope<Any?>, error: MaxError, oldAd: LoadedAd) {
        logger.error("[$loaderName][onAdReloadFailed] error=$error, oldAdInfo=$oldAd")
        loadedAd = null
        scope.trySend(AdReloadFailedEvent(error, oldAd))
    }
}
