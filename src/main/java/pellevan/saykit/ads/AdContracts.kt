package pellevan.saykit.ads

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration

/** Knows the current activity; ActivityProviderImpl is the implementation. */
interface ActivityProvider

/** Supplies floors and signals for ad requests; BidCache is the implementation. */
interface BidProvider

/** The rewarded post-bidding platform; RewardedPostBiddingLoader is the implementation. */
interface RewardedPlatform

/** Amazon APS bids; AmazonAdsImpl is the implementation. */
interface AmazonAds

/** Where the interstitial loader's background work (Amazon bids) comes from; AmazonAdsImpl is the implementation. */
interface TaskScope

/**
 * What the rewarded loader takes from the container.
 */
interface RewardedLoaderDependencies {
    fun logger(): Logger

    fun tracker(): EventTracker

    fun remoteConfig(): RemoteConfig

    fun activityProvider(): ActivityProvider

    fun bidProvider(): BidProvider

    fun platform(): RewardedPlatform

    fun customDataBuilder(): CustomDataBuilder

    fun amazonAds(): AmazonAds

    val currentDuration: CurrentDuration

    val timeDiffer: TimeDiffer
}

/**
 * A rewarded ad loader: its setup steps run as tasks in the SDK's scope, on the main thread where MAX calls back. A task
 * starts at once, so what it subscribes to before it first suspends is subscribed to before the loader's first load.
 */
internal interface RewardedLoader {
    fun launchTask(block: suspend CoroutineScope.() -> Unit) {
        Locator.scope.value.launch(MainDispatcher, CoroutineStart.UNDISPATCHED, block)
    }
}

/**
 * What the interstitial loader uses besides the container's components: the logger, its post-bidding platform, the bid
 * cache, the activity, Amazon bids, the show's custom data, and the SDK's scope.
 */
internal interface AdLoader {
    val logProvider: LogProvider
        get() = Locator.logger.value

    val adPlatform: AdPlatform
        get() = Locator.interstitialPlatform.value

    val bidCache: BidProvider
        get() = Locator.bidCache.value

    val activityProvider: ActivityProvider
        get() = Locator.activityProvider.value

    val taskScope: TaskScope
        get() = Locator.amazonAds.value

    val adInfo: CustomDataBuilder
        get() = Locator.customDataBuilder.value

    /** Runs as RewardedLoader.launchTask does. */
    fun runInScope(block: suspend CoroutineScope.() -> Unit) {
        Locator.scope.value.launch(MainDispatcher, CoroutineStart.UNDISPATCHED, block)
    }

    fun isEnabled(flag: Int): Boolean = FlagUtils.isOne(flag)

    fun JsonObject.putBiddingInfo(bids: List<SignalModel>?) = JsonUtil.addSignals(this, bids)
}

/** What starts ad loads. */
interface LoadTrigger

/** Holds the ad mediation SDK. */
interface MediationHolder

/** Reports caught errors; CrashReporter is the implementation. */
interface Reporter

/** The device's network; NetworkInfo is the implementation. */
interface NetworkService

/** Where the SDK's services are found; Locator is the implementation. */
interface ServiceRegistry
