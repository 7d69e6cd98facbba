/*
 * Loads MAX interstitial ads across several ad units in turn, keeps the ads that loaded keyed by
 * ad unit, and shows the one with the highest revenue. initIfNeeded must run first: it builds one
 * MaxInterstitialAd per unit id, attaches listeners, attaches an Amazon bid result to each loader
 * and starts observing reloads. load resets the floor and bid state, then starts a walk through
 * loadNext, which moves currentIndex from one loader to the next and applies a cached floor only
 * to the first of several loaders. Reload callbacks replace or drop entries in loadedAds, and show
 * chooses from loadedAds plus the platform's pending ad.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.google.gson.JsonObject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import pellevan.shared.util.asString
import kotlin.time.Duration

internal class InterstitialLoader(
    dependencies: LoaderDependencies
) : AdLoader, SdkComponents by dependencies {
    private val logger get() = logProvider as Logger
    private val platform get() = adPlatform as PlatformImpl

    internal val loaders = mutableListOf<MaxInterstitialAd>()

    /**
     * Position of the loader that loadNext handles; load resets it to 0, and loadNext moves it
     * past units that already hold an ad.
     */
    internal var currentIndex = 0
    /**
     * True while a loadAd request is in flight; load returns early while it is set, and loadNext
     * clears it when it runs out of loaders.
     */
    internal var loading = false
    /**
     * Floor for the current request, with its zero-based position among the floors taken so far in
     * floorStep; both are null when no floor applies, and createLoadedAd copies them into each new
     * LoadedAd.
     */
    internal var currentFloor: Float? = null
    internal var floorStep: Int? = null
    /**
     * Floors still to try, copied from the bid cache by load; loadNext removes one from the front
     * each time it starts the first of several loaders.
     */
    internal var floors: MutableList<Float>? = null
    internal var biddingInfo: List<BidInfo>? = null
    private var initStarted = false

    /**
     * Holds at most one pending signal and drops the oldest, so tryEmit in loadNext never suspends
     * and never fails for lack of buffer space.
     */
    internal val loadEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, BufferOverflow.DROP_OLDEST)
    internal val showEvents = MutableSharedFlow<Unit>()

    internal var loadStartTime: Duration = Duration.ZERO
    internal var elapsedTime: Duration = Duration.ZERO

    /**
     * Stored ads keyed by ad unit id, at most one per unit; a later ad for the same unit replaces
     * the earlier one.
     */
    val loadedAds = mutableMapOf<String, LoadedAd>()

    private var selectedPriority: ShowReason? = null

    /**
     * Adds ad_unit and floor only when they are non-null, then adds the bid data through
     * putBiddingInfo before serialising.
     */
    internal fun buildRequestJson(adUnitId: String?, floor: Float?, bids: List<BidInfo>?): String = JsonObject().apply {
        adUnitId?.let {
            addProperty("ad_unit", it)
        }
        floor?.let {
            addProperty("floor", it)
        }
        putBiddingInfo(bids)
    }.toString()

/**
 * Returns a new list, so adding the platform's pending ad leaves loadedAds unchanged.
 */
fun collectLoadedAds(): MutableList<LoadedAd> {
    val list = loadedAds.values.toMutableList()
    val currentPending = platform.userdataAd
    if (currentPending != null) {
        list += currentPending
    }
    return list
}

/**
 * Entries whose unit has no matching loader are kept; only units whose loader exists but is not
 * ready are dropped.
 */
internal fun removeUnreadyAds(): Unit {
    loadedAds.entries.removeIf(::isStaleEntry)
}

// An entry is stale when its loader exists but no longer holds a ready ad.
private fun isStaleEntry(entry: MutableMap.MutableEntry<String, LoadedAd>): Boolean {
    val adUnitId = entry.key
    val loader = loaders.firstOrNull { i ->
        i.adUnitId == adUnitId
    }
    return loader != null && !loader.isReady
}


/**
 * Past the last loader the walk stops; a unit with a stored ad is reported through notifyLoaded
 * and skipped by recursion, one stack level per skipped unit; otherwise a request starts.
 */
internal fun loadNext() {
    val index = currentIndex
    val loader = loaders.getOrNull(index)
    if (loader == null) {
        loading = false
        return
    } else if (loadedAds.containsKey(loader.adUnitId)) {
        loading = false
        loadedAds[loader.adUnitId]?.let {
            platform.notifyLoaded(it)
        }
        // A unit that already holds an ad is skipped: the walk goes on with the next one.
        currentIndex++
        loadNext()
    } else {
        loading = true
        // Example: with cached floors [3.0, 1.5], the first call at index 0 sets currentFloor 3.0
        // and floorStep 0, the next call at index 0 sets 1.5 and floorStep 1, and once the list is
        // empty both become null.
        if (index == 0 && loaders.size > 1) {
            currentFloor = floors?.removeFirstOrNull()
            floorStep = currentFloor?.let {
                (floorStep ?: -1) + 1
            }
            currentFloor?.let {
                loader.setExtraParameter("jC7Fp", it.asString)
            }
        } else {
            currentFloor = null
            floorStep = null
        }
        logger.debug("[AdInterstitialLoader][loadNext] currentFloor=$currentFloor")
        // Recorded before the request starts, so createLoadedAd can store it as requestStartTime.
        loadStartTime = currentDuration.value
        loadEvents.tryEmit(Unit)
        loader.loadAd()
    }
}

/**
 * With post-bidding fetch on and Default mode, the best Default-floor ad is reported and loading
 * still goes on; with it off, a qualifying stored ad is reported with an InterstitialLoadEvent and
 * no load starts, but if no stored ad qualifies, loading goes on.
 */
fun load(): Unit {
    var mode = platform.loadMode ?: LoadMode.Default
    if (isEnabled(RemoteConfigManager.config.ads_settings.post_bidding_fetch)) {
        if (mode == LoadMode.Default) {
            selectBestLoadedAd(mode)?.let {
                platform.notifyLoaded(it)
            }
        }
    }
    if (!isEnabled(RemoteConfigManager.config.ads_settings.post_bidding_fetch) && loadedAds.isNotEmpty()) {
        selectBestLoadedAd(mode)?.let {
            platform.notifyLoaded(it)
            EventHub.events.tryEmit(InterstitialLoadEvent(true, AdEventInfo(it.ad)))
            return
        }
    }
    // A load during an in-flight request is reported as a warning event and dropped, not queued.
    if (loading) {
        logger.error("[AdInterstitialLoader][load] skip loading, already in progress")
        val msg = "[AdInterstitialLoader][load] skip loading, already in progress"
        eventSender.sendEvent(
            type = "sk_warning",
            message = msg
        )
        return
    }
    val cache = bidCache as BidCache
    // Floors are read under the cache lock and copied, so the removals in loadNext leave the
    // cached list unchanged.
    val cachedFloors = synchronized(cache.lock) {
        cache.floors
    }
    floors = cachedFloors?.toMutableList()
    biddingInfo = (bidCache as BidCache).signals()
    currentFloor = null
    floorStep = null
    currentIndex = 0
    loadNext()
}

/**
 * Reads the walk state at call time, so an ad gets FloorType.Floor exactly when a floor was set
 * for the request in progress.
 */
fun createLoadedAd(ad: MaxAd): LoadedAd {
    val activeFloor = currentFloor
    return LoadedAd(
        ad = ad,
        floorType = if (activeFloor == null) FloorType.Default else FloorType.Floor,
        requestStartTime = loadStartTime,
        createTime = elapsedTime,
        floor = activeFloor,
        floorStep = floorStep,
        bids = biddingInfo
    )
}

/**
 * Default-floor ads are always candidates, floored ones only in LoadMode.Always; returns null when
 * none qualify.
 */
fun selectBestLoadedAd(loadMode: LoadMode): LoadedAd? {
    var selectedAds = loadedAds.values.filter { loadedAdCandidate ->
        when (loadedAdCandidate.floorType) {
            FloorType.Default -> true
            else -> loadMode == LoadMode.Always
        }
    }
    return selectedAds.maxWithOrNull(LoadedAd.revenueComparator)
}

/**
 * Returns at once without an SDK, without unit ids, or once started; initStarted is set before the
 * first suspension, so a later call returns even while the first is still suspended.
 */
suspend fun initIfNeeded(appLovinSdk: AppLovinSdk?, amazonAdId: String?, unitIds: List<String>?, singleUnitId: String?): Unit {
    logger.debug("[AdInterstitialLoader][initIfNeeded] amazonAdId=$amazonAdId, maxAdIds=$unitIds")
    if (appLovinSdk == null) {
        return
    } else {
        if (unitIds == null || unitIds.isEmpty()) {
            return
        } else {
            if (initStarted) {
                return
            } else {
                initStarted = true
                val activity = (activityProvider as ActivityProviderImpl).awaitActivity()
                val iter = unitIds.iterator()
                while (iter.hasNext()) {
                    val currentUnitId = iter.next()
                    val loader = MaxInterstitialAd(currentUnitId, appLovinSdk, activity)
                    // Auto retries are turned off only when there are several units.
                    if (unitIds.size > 1) {
                        loader.setExtraParameter("disable_auto_retries", "true")
                    }
                    loaders.add(loader)
                }

                runInScope {
                    attachListeners()
                }

                // The bid is fetched once, and the same result goes to every loader as a local
                // extra parameter.
                if (amazonAdId != null) {
                    when (val fetchResult = (taskScope as AmazonAdsImpl).fetchBid(amazonAdId)) {
                        is ErrorResult -> {
                            loaders.forEach { currentLoader ->
                                currentLoader.setLocalExtraParameter("amazon_ad_error", fetchResult.error)
                            }
                        }
                        is SuccessResult -> {
                            loaders.forEach { currentLoader ->
                                currentLoader.setLocalExtraParameter("amazon_ad_response", fetchResult.response)
                            }
                        }
                    }
                }
                platform.init(appLovinSdk, singleUnitId)

                runInScope {
                    observeReloads()
                }

                runInScope {
                    observeReloadFailures()
                }
            }
        }
    }
}

/**
 * Drops the failed unit's ad, passes the failure on, and starts a fresh load only when no stored
 * ad remains.
 */
internal fun onAdReloadFailed(scope: ProducerScope<ReloadFailedEvent>, error: MaxError, oldAd: LoadedAd) {
    logger.error("[AdInterstitialLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAd")
    loadedAds.remove(oldAd.ad.adUnitId)
    scope.trySend(ReloadFailedEvent(error, oldAd))
    if (loadedAds.isEmpty()) {
        load()
    }
}

/**
 * Keeps the old ad's data when one is stored for the expired unit, otherwise builds a LoadedAd
 * from the current walk state, and the event then carries a null old ad.
 */
fun onAdReloaded(channel: SendChannel<ReloadedEvent>, expiredAd: MaxAd, newAd: MaxAd) {
    logger.debug("[AdInterstitialLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
    val oldAd = loadedAds[expiredAd.adUnitId]
    val now = currentDuration.value
    val reloadedAd = if (oldAd != null) {
        oldAd.withReloadedAd(newAd, now)
    } else {
        createLoadedAd(newAd)
    }
    loadedAds[newAd.adUnitId] = reloadedAd
    channel.trySend(ReloadedEvent(oldAd, reloadedAd))
}

suspend fun show(placement: String): Unit {
    // Unready ads are pruned and platform.refresh is called before the candidates are collected.
    this.removeUnreadyAds()
    this.platform.refresh()
    val activeAds = this.collectLoadedAds()
    // Example: one candidate gives NothingElse; revenues 2.0 and 2.0 on different units give
    // Priority; 2.0 and 1.0 give HighestRevenue.
    val highestLoadedAd = activeAds.maxWithOrNull(LoadedAd.revenueComparator)?.let { maxRevLoadedAd ->
        if (activeAds.size == 1) {
            maxRevLoadedAd to ShowReason.NothingElse
        } else {
            val maxRevenue = maxRevLoadedAd.ad.revenue
            // Another ad unit with the same revenue means the choice falls to priority.
            if (activeAds.any { activeAd ->
                activeAd.ad.adUnitId != maxRevLoadedAd.ad.adUnitId && activeAd.ad.revenue == maxRevenue
            }) {
                maxRevLoadedAd to ShowReason.Priority
            } else {
                maxRevLoadedAd to ShowReason.HighestRevenue
            }
        }
    }
    val maxRevLoadedEntry = highestLoadedAd?.first
    this.selectedPriority = highestLoadedAd?.second
    if (maxRevLoadedEntry == null) {
        logger.error("[AdInterstitialLoader][show] No ad available for placement=$placement")
        eventSender.sendEvent(
            type = "sk_error",
            message = "Attempts to show interstitial ad though none is loaded for placement=$placement"
        )
        return
    }
    // Ads marked for direct show go through the platform with the chosen reason, not through a MAX
    // loader.
    if (maxRevLoadedEntry.isDirectShow()) {
        this.platform.show(placement, this.selectedPriority)
        return
    }
    val interstitialLoader = loaders.firstOrNull {
        it.isReady && it.adUnitId == maxRevLoadedEntry.ad.adUnitId
    }
    // The stored ad is removed when its loader is missing or not ready, so the next show does not
    // pick it again.
    if (interstitialLoader == null) {
        logger.error("[AdInterstitialLoader][show] No ready loader found for placement=$placement")
        eventSender.sendEvent(
            type = "sk_error",
            message = "Can\u2019t find actual interstitial loader for adUnit=" + maxRevLoadedEntry.ad.adUnitId
        )
        loadedAds.remove(maxRevLoadedEntry.ad.adUnitId)
        return
    }
    val activity = (activityProvider as ActivityProviderImpl).awaitActivity()
    interstitialLoader.showAd(
        null, adInfo.build(placement, maxRevLoadedEntry.timestamp, maxRevLoadedEntry.elapsed), activity
    )
}
}
