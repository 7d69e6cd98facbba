package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the game's analytics asks about the ads: answered from the state the loaders and managers keep.
 */
object AdsManager {
    val rewardedEnabled = MutableStateFlow(false)

    /** A unit is blocked when no rewarded loader serves it. */
    fun isBlocked(adUnitId: String, rewarded: Boolean, attempt: Int): Boolean =
        rewarded && (Locator.rewardedLoader.value as RewardedAdLoader).loaders.none { it.adUnitId == adUnitId }

    /** The post-bidding platform holds a rewarded ad, ready to show when the waterfall has none. */
    fun isUsingFallback(): Boolean = Locator.container.rewardedPlatform.userdataAd != null

    fun rewardedState(): Any? = RewardedAdManager.connectionState.value

    fun hasNoBackoff(adUnitId: String?, attempt: Int): Boolean = !InterstitialManager.isLoadFailed

    fun hasInternet(): Boolean = Locator.networkInfo.value.hasInternet()
}
