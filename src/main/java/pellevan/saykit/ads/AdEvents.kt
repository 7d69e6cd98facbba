package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * An event about ads. Analytics ad events (int_load, rew_load, imp_rew) also carry a name and the ad's info.
 */
open class AdEvent @JvmOverloads constructor(
    @JvmField val name: String = "",
    @JvmField val data: AdEventInfo? = null,
    @JvmField val flags: Int = 0,
)

/**
 * The ad an analytics ad event is about.
 */
class AdEventInfo(@JvmField val adUnitId: String, @JvmField val networkName: String, @JvmField val revenue: Double) {
    constructor(ad: MaxAd) : this(ad.adUnitId, ad.networkName, ad.revenue)
}

// Interstitial loader events, read by InterstitialEventCollector.

/** A new load cycle has started. */
class ResetEvent : AdEvent()

class LoadedEvent(@JvmField val loaded: LoadedAd) : AdEvent()

class ReloadedEvent(oldAd: LoadedAd?, reloadedAd: LoadedAd) : AdEvent() {
    @JvmField val previous: LoadedAd? = oldAd
    @JvmField val current: LoadedAd = reloadedAd
}

class LoadFailedEvent(@JvmField val error: MaxError, oldAd: LoadedAd) : AdEvent() {
    @JvmField val loaded: LoadedAd = oldAd
}

typealias ReloadFailedEvent = LoadFailedEvent

// MAX ad events of a loader or platform, read by AdsEventCollector (rewarded) and by awaitAd.

class AdLoadedEvent(@JvmField val ad: LoadedAd) : AdEvent()

class AdLoadFailedEvent @JvmOverloads constructor(@JvmField val error: MaxError, @JvmField val ad: LoadedAd? = null) : AdEvent()

class AdReloadedEvent(oldAdInfo: LoadedAd?, newAdInfo: LoadedAd) : AdEvent() {
    @JvmField val previousAd: LoadedAd? = oldAdInfo
    @JvmField val ad: LoadedAd = newAdInfo
}

class AdReloadFailedEvent(@JvmField val error: MaxError, oldAdInfo: LoadedAd?) : AdEvent() {
    @JvmField val ad: LoadedAd? = oldAdInfo
}

class AdDisplayedEvent(@JvmField val loadedAd: LoadedAd, @JvmField val placement: String?) : AdEvent() {
    @JvmField val ad: MaxAd = loadedAd.ad
}

class AdDisplayFailedEvent(@JvmField val error: MaxError, @JvmField val ad: LoadedAd) : AdEvent()

class AdHiddenEvent(@JvmField val ad: LoadedAd) : AdEvent()

class AdClickedEvent(@JvmField val ad: MaxAd) : AdEvent()

// Rewarded events that only the rewarded flow sends.

class RewardedLoadStartedEvent : AdEvent()

class RewardedShownEvent(@JvmField val ad: MaxAd, @JvmField val loadedAd: LoadedAd?) : AdEvent()

class RewardedReceivedEvent(@JvmField val ad: LoadedAd) : AdEvent()

class RewardedDismissedEvent : AdEvent()
