/*
 * One global registry hands out the SDK's services. Each entry is a Lazy that never caches. Every
 * read of value looks the service up again on the container assigned at that moment. Setting
 * container swaps every service at once, and any read before the first assignment throws.
 */
package pellevan.saykit.ads

/**
 * The SDK's one service locator. Each entry is read as `.value` (Java: `Locator.x.getValue()`) and always gives the
 * object that the current container created, so a new start replaces them all at once.
 */
object Locator : ServiceRegistry {
    /**
     * Must be set before any entry is read. Entry passes container on each read, so even the
     * logger entry fails while it is unset.
     */
    @JvmStatic
    lateinit var container: SayKitContainer

    /**
     * Unlike a real lazy, get runs on every read of value. Two reads can return different objects
     * if container changed between them.
     */
    private class Entry<T>(private val get: (SayKitContainer) -> T) : Lazy<T> {
        override val value: T
            get() = get(container)

        /**
         * Always reports true because there is nothing to compute ahead of time.
         */
        override fun isInitialized() = true
    }

    @JvmField val dispatcherProvider: Lazy<CoroutineContexts> = Entry { it.coroutineContexts }
    @JvmField val scope: Lazy<kotlinx.coroutines.CoroutineScope> = Entry { it.scope }
    /**
     * Reads the container first, as every entry does, but always returns SayKitLog's single
     * logger.
     */
    @JvmField val logger: Lazy<Logger> = Entry { SayKitLog.logger() }
    @JvmField val eventSender: Lazy<EventSender> = Entry { it.eventSender }
    @JvmField val tracker: Lazy<EventTracker> = Entry { it.eventTracker }
    @JvmField val crashReporter: Lazy<CrashReporter> = Entry { it.crashReporter }
    @JvmField val configUrlProvider: Lazy<AttributionUrlBuilder> = Entry { it.attributionUrlBuilder }
    /**
     * Builds a new ConfigProviderWrapper around the container on each read and returns its
     * requestFactory.
     */
    @JvmField val configRequestFactory: Lazy<RequestFactory> = Entry { ConfigProviderWrapper(it).requestFactory }
    @JvmField val appKeyProvider: Lazy<SayKitMetadata> = Entry { it.metadata }
    @JvmField val appInfo: Lazy<pellevan.shared.common.AppInfo> = Entry { it.appInfo }
    @JvmField val versionProvider: Lazy<VersionProvider> = Entry { it.versionProvider }
    /**
     * Returns the container itself.
     */
    @JvmField val contextProvider: Lazy<SayKitContainer> = Entry { it }
    @JvmField val fileStorage: Lazy<FileStorage> = Entry { it.fileStorage }
    @JvmField val configVersionProvider: Lazy<ConfigVersionProvider> = Entry { it.configVersionProvider }
    @JvmField val advertisingIdProvider: Lazy<IdfaProviderImpl> = Entry { it.idfaProvider }
    @JvmField val vendorIdProvider: Lazy<VendorIdProvider> = Entry { it.vendorIdProvider }
    @JvmField val installTimeProvider: Lazy<InstallTimeProvider> = Entry { it.installTimeProvider }
    @JvmField val sdkVersionProvider: Lazy<SdkVersionProviderImpl> = Entry { it.sdkVersionProvider }
    @JvmField val currentDuration: Lazy<pellevan.shared.platform.CurrentDuration> = Entry { it.currentDuration }
    @JvmField val currentDateTime: Lazy<pellevan.shared.common.CurrentDateTime> = Entry { it.currentDateTime }
    @JvmField val timeDiffer: Lazy<pellevan.shared.common.TimeDiffer> = Entry { it.timeDiffer }
    @JvmField val edidProvider: Lazy<EdidProviderImpl> = Entry { it.edidProvider }
    @JvmField val storageDirectoryProvider: Lazy<SdkStorage> = Entry { it.sdkStorage }
    @JvmField val settings: Lazy<Settings> = Entry { it.settings }
    @JvmField val networkInfo: Lazy<NetworkInfo> = Entry { it.networkInfo }
    @JvmField val activityProvider: Lazy<ActivityProviderImpl> = Entry { it.activityProvider }
    @JvmField val bidCache: Lazy<BidCache> = Entry { it.bidCache }
    @JvmField val amazonAds: Lazy<AmazonAdsImpl> = Entry { it.amazonAds }
    @JvmField val customDataBuilder: Lazy<CustomDataBuilder> = Entry { it.customDataBuilder }
    /**
     * Typed as the concrete post-bidding loader, so callers reach its interstitialAd directly.
     */
    @JvmField val interstitialPlatform: Lazy<InterstitialPostBiddingLoader> = Entry { it.interstitialPlatform }
    /**
     * Typed as Any, so callers of this entry and of rewardedLoader must cast the result to the
     * type they need.
     */
    @JvmField val interstitialLoader: Lazy<Any> = Entry { it.interstitialLoader }
    @JvmField val rewardedLoader: Lazy<Any> = Entry { it.rewardedLoader }
}

/**
 * The time on the SDK's monotonic clock.
 */
fun currentDuration() = Locator.currentDuration.value
