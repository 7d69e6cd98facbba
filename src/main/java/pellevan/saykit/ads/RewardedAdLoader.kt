/*
 * Manages a list of AppLovin MAX rewarded ad instances, requests ads from them one at a time with
 * floor prices taken from the bid cache, and keeps each loaded ad in a map keyed by ad unit id.
 * initIfNeeded must run first: it builds the instances once, attaches the Amazon bid result and
 * launches the init tasks. load then either reports an ad that is already loaded or starts a
 * round, and loadNext walks the instances by currentIndex. Reload callbacks keep the map current,
 * and show picks the best candidate, which may include the platform's userdata ad, using
 * LoadedAd.COMPARATOR and records the reason for the choice.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.google.gson.JsonObject
import kotlin.time.Duration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import pellevan.shared.common.TimeDiffer
import pellevan.shared.platform.CurrentDuration
import pellevan.shared.util.asString

internal class RewardedAdLoader(
    val sdk: SdkDependencies,
) : RewardedLoader, RewardedLoaderDependencies by sdk {
    /**
     * The order matters: when there are several instances, only index 0 gets floor prices, and
     * loadNext walks this list by currentIndex.
     */
    val loaders = mutableListOf<MaxRewardedAd>()
    /**
     * No replay and one extra slot with DROP_OLDEST, so tryEmit in loadNext never fails or
     * suspends. A new signal replaces one that has not been consumed.
     */
    val loadTrigger = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * No replay and no extra buffer, so emit suspends until every subscriber takes the value.
     */
    val adEvents = MutableSharedFlow<Any>()

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------
    val loadedAds = LinkedHashMap<String, LoadedAd>()

    /**
     * Set before the first suspension in initIfNeeded, so a second call made while the first
     * awaits the activity returns early instead of creating duplicate instances.
     */
    var initialized = false
    var currentIndex = 0
    /**
     * True while a request is in flight, and false once loadNext runs past the last instance or
     * finds a slot already filled. load will not start a round while it is true.
     */
    var loading = false
    /**
     * The floor used by the request in flight, or null. toAdInfo tags the resulting ad as Floor
     * when this is set and as Default otherwise.
     */
    var currentFloor: Float? = null
    /**
     * Zero-based count of the floors consumed in this round, or null when the current request has
     * no floor.
     */
    var floorIndex: Int? = null
    /**
     * This round's own copy of the bid cache floors, which loadNext consumes from the front.
     */
    var floors: MutableList<Float>? = null
    var signals: List<SignalModel>? = null
    var selectionReason: ShowReason? = null
    /**
     * Recorded when loadNext issues a request. toAdInfo copies both times into each LoadedAd.
     */
    var loadStartTime: Duration = Duration.ZERO
    var loadEndTime: Duration = Duration.ZERO

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    fun removeUnavailableAds() {
        // An entry is dropped only when a matching instance exists and reports not ready. Entries
        // whose unit id matches no instance are kept.
        loadedAds.entries.removeIf { (adUnitId, _) ->
            val loader = loaders.firstOrNull { it.adUnitId == adUnitId }
            loader != null && !loader.isReady
        }
    }

    fun collectLoadedAds(): List<LoadedAd> {
        // The values are copied, so appending the platform's userdata ad leaves loadedAds
        // unchanged. The result can hold one more ad than the map.
        val list = loadedAds.values.toMutableList()
        val userdataLoadedAd = (platform() as PlatformImpl).userdataAd
        if (userdataLoadedAd != null) {
            list += userdataLoadedAd
        }
        return list
    }

    // -----------------------------------------------------------------------
    // Ad selection helpers
    // -----------------------------------------------------------------------
    fun selectBestAd(loadMode: LoadMode): LoadedAd? {
        // In Always mode every loaded ad competes; otherwise only ads loaded without a floor do.
        // Returns null when nothing passes the filter, for example when both loaded ads are tagged
        // Floor and the mode is Default.
        return loadedAds.values.filter {
            (loadMode == LoadMode.Always) || (it.floorType == FloorType.Default)
        }.maxWithOrNull(LoadedAd.COMPARATOR)
    }

    fun MaxAd.toAdInfo(): LoadedAd {
        // Reads the round fields currentFloor, floorIndex and signals, so it must run before
        // loadNext overwrites them for the next request.
        val floorType = if (currentFloor != null) FloorType.Floor else FloorType.Default
        return LoadedAd(
            this,
            floorType,
            loadStartTime,
            loadEndTime,
            currentFloor,
            floorIndex,
            signals
        )
    }

    // -----------------------------------------------------------------------
    // Load logic
    // -----------------------------------------------------------------------
    suspend fun initIfNeeded(
        sdk: AppLovinSdk?,
        amazonAdId: String?,
        maxAdIds: List<String>?,
        postBiddingAdUnitId: String?
    ) {
        logger().debug(
            "[AdRewardedLoader][initIfNeeded] amazonAdId=$amazonAdId, maxAdIds=$maxAdIds"
        )

        // Each guard returns before initialized is set, so a later call with a non-null sdk and
        // non-empty ids can still initialize.
        if (sdk == null) {
            return
        }

        if (maxAdIds.isNullOrEmpty()) {
            return
        }

        if (initialized) {
            return
        }

        initialized = true
        val activity = (activityProvider() as ActivityProviderImpl).awaitActivity()
        for (maxAdId in maxAdIds) {
            val maxAd = MaxRewardedAd.getInstance(maxAdId, sdk, activity)
            // Auto retries are turned off only when more than one ad unit id is given; a single
            // instance keeps the SDK default.
            if (maxAdIds.size > 1) {
                maxAd.setExtraParameter("disable_auto_retries", "true")
            }
            loaders.add(maxAd)
        }
        // Launched after every instance has been added, so the task sees the full list.
        launchTask(block = { LoadersInitTask(this@RewardedAdLoader)() })

        if (amazonAdId != null) {
            // The bid fetch suspends. Its response or error is attached as a local extra parameter
            // to every instance created above.
            when (val result = (amazonAds() as AmazonAdsImpl).fetchBid(amazonAdId)) {
                is SuccessResult -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_response", result.response)
                }

                is ErrorResult -> for (loader in loaders) {
                    loader.setLocalExtraParameter("amazon_ad_error", result.error)
                }
            }
        }

        (platform() as PlatformImpl).init(sdk, postBiddingAdUnitId)

        // Both tasks are launched only after the platform's init has returned.
        launchTask(block = { PlatformInitTask(this@RewardedAdLoader)() })

        launchTask(block = { EventsInitTask(this@RewardedAdLoader)() })
    }

    /**
     * Adds only the non-null fields and then lets JsonUtil add the signals. For example, unit "a"
     * with floor 1.5 gives {"ad_unit":"a","floor":1.5} plus whatever addSignals writes.
     */
    private fun buildRequestJson(adUnitId: String?, floor: Float?, signals: List<SignalModel>?): String {
        val obj = JsonObject()
        if (adUnitId != null) {
            obj.addProperty("ad_unit", adUnitId)
        }
        if (floor != null) {
            obj.addProperty("floor", floor)
        }
        JsonUtil.addSignals(obj, signals)
        return obj.toString()
    }

    fun load() {
        // A null load mode from the platform counts as Default.
        val state = (platform() as PlatformImpl).loadMode ?: LoadMode.Default

        // With post-bidding fetch on and Default mode, the best loaded ad is reported to the
        // platform, but a new round still starts below.
        if ((remoteConfig().getAds_settings().post_bidding_fetch.isOne()).and(
                state == LoadMode.Default)
        ) {
            val bestLoaded = selectBestAd(state)
            if (bestLoaded != null) {
                (platform() as PlatformImpl).notifyLoaded(bestLoaded)
            }
        }
        // With post-bidding fetch off, a qualifying loaded ad ends the call: it is reported, a
        // successful load event is emitted, and no round starts. If the filter leaves nothing, for
        // example only Floor ads in Default mode, a round still starts.
        if (!remoteConfig().getAds_settings().post_bidding_fetch.isOne() &&
            loadedAds.isNotEmpty()
        ) {
            val bestLoaded = selectBestAd(state)
            if (bestLoaded != null) {
                (platform() as PlatformImpl).notifyLoaded(bestLoaded)
                EventHub.events.tryEmit(RewardedLoadEvent(true, AdEventInfo(bestLoaded.maxAd)))
                return
            }
        }
        // A round already in progress is not restarted; the skip is logged and tracked as a
        // warning.
        if (loading) {
            logger().warning("[AdRewardedLoader][load] skip loading, already in progress")
            tracker().track(
                "sk_warning",
                message = "[AdRewardedLoader][load] skip loading, already in progress"
            )
            return
        }

        val bidCache = bidProvider() as BidCache
        val floorList = synchronized(bidCache.lock) {
            bidCache.floors
        }
        // toMutableList makes a separate list, so removeFirstOrNull in loadNext does not change
        // the cache's floors.
        floors = floorList?.toMutableList()
        signals = (bidProvider() as BidCache).signals()
        // Resets the round so the walk starts at the first instance with no floor consumed.
        currentFloor = null
        floorIndex = null
        currentIndex = 0
        loadNext()
    }

    fun loadNext() {
        // Running past the last instance ends the round with loading set to false.
        val loader = loaders.getOrNull(currentIndex)
        if (loader == null) {
            loading = false
            return
        }
        // Skip this slot if it already has a loaded ad
        if (loadedAds.containsKey(loader.adUnitId)) {
            loading = false
            // The existing ad is reported again, and the walk recurses to the next index. The
            // recursion depth is bounded by the number of instances.
            loadedAds[loader.adUnitId]?.let { (platform() as PlatformImpl).notifyLoaded(it) }
            currentIndex++
            loadNext()
            return
        }

        loading = true

        // Apply the next floor price to the first loader when there are several loaders
        if ((currentIndex == 0) and (loaders.size > 1)) {
            val floor = floors?.removeFirstOrNull()
            currentFloor = floor
            if (floor != null) {
                // With floors [3.0, 2.0] and two instances, the first request at index 0 uses 3.0
                // with floorIndex 0. A further request at index 0 in the same round takes 2.0 with
                // index 1; after that both values become null.
                floorIndex = floorIndex?.plus(1) ?: 0
                loader.setExtraParameter(
                    "jC7Fp",
                    floor.asString
                )
            } else {
                floorIndex = null
            }
        } else {
            // The other instances, and the only instance when there is just one, request without a
            // floor, so their ads are tagged Default.
            currentFloor = null
            floorIndex = null
        }

        logger().debug("[AdRewardedLoader][loadNext] currentFloor=$currentFloor")
        // The start time is set and the trigger is emitted before loadAd, so collectors of
        // loadTrigger see this request's start time.
        loadStartTime = currentDuration.value
        loadTrigger.tryEmit(Unit)
        loader.loadAd()
    }

    // -----------------------------------------------------------------------
    // Load callbacks
    // -----------------------------------------------------------------------

    fun onAdReloaded(
        loadedChannel: SendChannel<Any>,
        expiredAd: MaxAd,
        ad: MaxAd
    ) {
        logger().debug("[AdRewardedLoader][onAdReloaded] expiredAd=$expiredAd, newAd=$ad")
        val oldAdInfo = loadedAds[expiredAd.adUnitId]
        // When a record exists for the expired ad's unit, the new record is derived from it with
        // withAd and the current time. Otherwise it is built from the current round state. The new
        // record is stored under the new ad's unit id.
        val newAdInfo = if (oldAdInfo != null) {
            oldAdInfo.withAd(ad, currentDuration.value)
        } else {
            ad.toAdInfo()
        }
        loadedAds[ad.adUnitId] = newAdInfo
        // trySend does not suspend, and its result is ignored.
        loadedChannel.trySend(AdReloadedEvent(oldAdInfo, newAdInfo))
    }

    fun onAdReloadFailed(
        adEventChannel: ProducerScope<Any>,
        error: MaxError,
        oldAdInfo: LoadedAd
    ) {
        logger().warning("[AdRewardedLoader][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // A failed reload starts a new round only when no other loaded ad remains.
        loadedAds.remove(oldAdInfo.maxAd.adUnitId)
        adEventChannel.trySend(AdReloadFailedEvent(error, oldAdInfo))
        if (loadedAds.isEmpty()) {
            load()
        }
    }

    // -----------------------------------------------------------------------
    // Show
    // -----------------------------------------------------------------------

    suspend fun show(placement: String) {
        // Entries whose instance is no longer ready are pruned first, so they cannot be selected.
        removeUnavailableAds()
        (platform() as PlatformImpl).refresh()

        val ads = collectLoadedAds()
        val bestAd = ads.maxWithOrNull(LoadedAd.COMPARATOR)
        // With one candidate the reason is NothingElse. With several, the reason is Priority when
        // another unit's ad has exactly the best ad's revenue: revenues 0.5 and 0.5 give Priority,
        // while 0.5 and 0.3 give HighestRevenue.
        val sel = when {
            bestAd == null -> null
            ads.size == 1 -> bestAd to ShowReason.NothingElse
            else -> {
                val rev = bestAd.maxAd.revenue
                val sameRevPriority = ads.any { it.maxAd.adUnitId != bestAd.maxAd.adUnitId && it.maxAd.revenue == rev }
                bestAd to if (sameRevPriority) ShowReason.Priority else ShowReason.HighestRevenue
            }
        }

        val selectedAd = sel?.first
        this.selectionReason = sel?.second
        if (selectedAd == null) {
            logger().warning("[AdRewardedLoader][show] No ad available for placement=$placement")
            tracker().track(
                "sk_error",
                message = "Attempts to show rewarded ad though none is loaded for placement=" + placement
            )
            return
        }

        // Ads held by the platform are shown through it
        if (selectedAd.isUserdata()) {
            (platform() as PlatformImpl).show(placement, selectionReason)
            return
        }

        // The chosen ad needs a ready instance with its unit id. Otherwise its entry is removed,
        // an error is tracked and nothing is shown.
        val loader = loaders.find { it.isReady && it.adUnitId == selectedAd.maxAd.adUnitId }
        if (loader == null) {
            logger().warning("[AdRewardedLoader][show] No ready loader found for placement=$placement")

            tracker().track(
                "sk_error",
                message = "Can\u2019t find actual rewarded loader for adUnit=" + selectedAd.maxAd.adUnitId
            )
            loadedAds.remove(selectedAd.maxAd.adUnitId)
            return
        }

        // Awaiting the activity means show can suspend until one is available.
        val activity = (activityProvider() as ActivityProviderImpl).awaitActivity()
        loader.showAd(
            null,
            customDataBuilder().build(placement, selectedAd.customKey(), selectedAd.customValue()),
            activity
        )
    }

    /**
     * This and the following overrides forward to sdk, the same object the class header delegates
     * to.
     */
    override fun logger(): Logger {
        return sdk.logger()
    }

    override fun tracker(): EventTracker {
        return sdk.tracker()
    }

    override fun remoteConfig(): RemoteConfig {
        return sdk.remoteConfig()
    }

    override fun activityProvider(): ActivityProvider {
        return sdk.activityProvider()
    }

    override fun bidProvider(): BidProvider {
        return sdk.bidProvider()
    }

    override fun platform(): RewardedPlatform {
        return sdk.platform()
    }

    override fun customDataBuilder(): CustomDataBuilder {
        return sdk.customDataBuilder()
    }

    override fun amazonAds(): AmazonAds {
        return sdk.amazonAds()
    }

    override val currentDuration: CurrentDuration
        get() = sdk.currentDuration

    override val timeDiffer: TimeDiffer
        get() = sdk.timeDiffer
}
