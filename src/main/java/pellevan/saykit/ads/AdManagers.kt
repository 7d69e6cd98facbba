package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * How many ad units the waterfall of an ad type has.
 */
class Waterfall(@JvmField val count: Int)

/**
 * The waterfall state of the ad type last selected with setAdType: its unit count and the position of the unit that
 * loaded last.
 */
class AdSettingsImpl : AdSettings {
    var adType: AdType = AdType.None
        private set
    @JvmField var waterfall = Waterfall(0)
    @JvmField var position: Int = 0

    fun setAdType(type: AdType) {
        adType = type
        val loader = Locator.interstitialLoader.value as InterstitialLoader
        if (type == AdType.Interstitial) {
            waterfall = Waterfall(loader.loaders.size)
            position = loader.currentIndex
        }
    }

    companion object {
        @JvmField
        val properties: Array<KProperty<*>> = arrayOf(AdSettingsImpl::adType, AdSettingsImpl::position, AdSettingsImpl::position, AdSettingsImpl::waterfall)
    }
}

/**
 * The interstitial state that InterstitialEventCollector keeps: whether a load runs or failed, the network of the best ad and when
 * the waterfall load started (seconds on the SDK clock).
 */
object InterstitialManager {
    @JvmField val instance: InterstitialManager = this
    @JvmField var isLoading = false
    @JvmField var isLoadFailed = false
    @JvmField var networkName: String? = null
    @JvmField var baseTime: Int = 0
    private val settings = AdSettingsImpl()

    /** A new waterfall load has started: its duration is counted from now. */
    @JvmStatic
    fun onSessionStart() {
        baseTime = Clock.now().toInt()
    }

    @JvmStatic
    fun getLoader(): Any = Locator.interstitialLoader.value

    @JvmStatic
    fun getSettings(): Any = settings

    @JvmStatic
    fun getAdsConfig(): Any = Locator.bidCache.value

    @JvmStatic
    fun getEventLogger(): EventSender = Locator.eventSender.value

    /** The load is over. */
    @JvmStatic
    fun resetState() {
        isLoading = false
    }

    fun sendWaterfall(name: String, ad: MaxAd) =
        AnalyticsEvents.sendEvent(getEventLogger(), name, false, false, null, null, settings.waterfall.count, settings.position, 0, 0,
            ad.networkName, ad.adUnitId, null, 0)
}

/**
 * The rewarded state's load counters: how many loads succeeded this session (index) and how many attempts were made.
 */
class RewardedState {
    class Index {
        @JvmField var value = 0
    }

    @JvmField val index = Index()
    @JvmField var attempts = 0

    fun markLoaded(type: AdType) {
        if (type == AdType.Rewarded) {
            index.value += 1
            attempts = RewardedAdManager.loadCount
        }
    }
}

/**
 * The rewarded load failed because the device has no internet.
 */
object ConnectionErrorState

/**
 * The rewarded state that AdsEventCollector keeps: load counts, the reward flags, the network of the best ad, and the
 * connection state of the last failed load.
 */
object RewardedAdManager {
    @JvmField var loadCount = 0
    @JvmField var rewardFailed = false
    @JvmField var rewardReady = false
    @JvmField var showRewardedCompleted = false
    @JvmField var networkName: String? = null
    @JvmField var startTime: Int = 0
    private var state = RewardedState()
    val connectionState = MutableStateFlow<Any?>(null)

    suspend fun onLoadFailed(error: MaxError, ad: LoadedAd?) {
        connectionState.value = if (Locator.networkInfo.value.hasInternet()) null else ConnectionErrorState
        Locator.logger.value.log("[AdsManager][rewarded] load failed: $error, ad=$ad")
    }

    @JvmStatic
    suspend fun onShown(manager: RewardedAdManager, ad: MaxAd, loadedAd: LoadedAd?) {
        manager.rewardReady = false
        manager.showRewardedCompleted = false
        manager.rewardFailed = false
        EventHub.events.emit(RewardedImpressionEvent(AdEventInfo(ad)))
    }

    @JvmStatic
    suspend fun onHidden(manager: RewardedAdManager, ad: LoadedAd) {
        manager.rewardReady = false
        resetState()
    }

    @JvmStatic
    suspend fun onAdDisplayed(info: String) {
        Locator.logger.value.log("AdsManager.OnRewardedDisplayedEvent $info")
    }

    @JvmStatic
    fun getRewardedState(): Any = state

    @JvmStatic
    fun getAdsConfig(): Any = Locator.bidCache.value

    @JvmStatic
    fun getEventSender(): EventSender = Locator.eventSender.value

    /** A waterfall ad loaded: the next waterfall load is timed from now. */
    @JvmStatic
    fun scheduleRetry() {
        startTime = Clock.now().toInt()
        rewardReady = true
    }

    @JvmStatic
    fun resetState() {
        startTime = Clock.now().toInt()
    }

    /** A start begins a new ads session: its load counts start at 0 and its first load is timed from now. */
    fun startSession() {
        loadCount = 0
        state = RewardedState()
        resetState()
    }

    fun sendWaterfall(name: String, ad: MaxAd) =
        AnalyticsEvents.sendEvent(getEventSender(), name, false, false, null, null, state.index.value, state.attempts, 0, 0,
            ad.networkName, ad.adUnitId, null, 0)
}
