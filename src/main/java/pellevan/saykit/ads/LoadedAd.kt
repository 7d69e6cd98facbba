package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import kotlin.time.Duration
import pellevan.shared.platform.CurrentDuration

/**
 * One loaded MAX ad with how it was loaded: its floor (price) and floor step, when its request started and when it
 * loaded, and the bidding signals it was requested with. The interstitial and rewarded parts read it under their own
 * names, so some values are also exposed under those (ad/maxAd, price/fill, startTime/requestTime). Java reads the
 * times through getters, since a Duration cannot be a JVM field.
 */
class LoadedAd(
    ad: MaxAd,
    @JvmField val floorType: FloorType,
    requestStartTime: Duration,
    createTime: Duration,
    floor: Float?,
    floorStep: Int?,
    bids: List<SignalModel>?,
    private val userdata: Boolean = false,
) {
    @JvmField val ad: MaxAd = ad
    @JvmField val maxAd: MaxAd = ad
    @JvmField val price: Float? = floor
    @JvmField val fill: Float? = floor
    @JvmField val position: Int? = floorStep
    @JvmField val adUnitId: String = ad.adUnitId
    @get:JvmName("getStartTime") val startTime: Duration = requestStartTime
    @get:JvmName("getRequestTime") val requestTime: Duration = requestStartTime
    @get:JvmName("getLoadTime") val loadTime: Duration = createTime
    @JvmField val bids: List<SignalModel>? = bids

    /** Seconds on the SDK clock when the ad loaded, and how long its load took, as sent with the show. */
    val timestamp: Long get() = loadTime.inWholeSeconds
    val elapsed: Long get() = (loadTime - startTime).inWholeSeconds

    /** An ad requested with bidding signals. */
    fun isBidding(): Boolean = !bids.isNullOrEmpty()

    fun isHeaderBidding(): Boolean = isBidding()

    /** An ad the post-bidding platform holds and shows itself. */
    fun isUserdata(): Boolean = userdata

    fun isDirectShow(): Boolean = userdata

    /** The rewarded show's names for timestamp and elapsed. */
    fun customKey(): Long = timestamp

    fun customValue(): Long = elapsed

    /** The same record for a reloaded ad of the unit, loaded at [now]. */
    fun withAd(newAd: MaxAd, now: Duration) =
        LoadedAd(newAd, floorType, startTime, now, price, position, bids, userdata)

    fun withReloadedAd(newAd: MaxAd, now: Duration) = withAd(newAd, now)

    fun replace(newAd: MaxAd, clock: CurrentDuration) = withAd(newAd, clock.value)

    override fun toString() = "LoadedAd(adUnitId=$adUnitId, network=${ad.networkName}, revenue=${ad.revenue}, floorType=$floorType, floor=$price)"

    companion object {
        /** Orders by revenue; of two ads with the same revenue the one met first wins a max search. */
        @JvmField
        val COMPARATOR: Comparator<LoadedAd> = compareBy { it.ad.revenue }

        @JvmField
        val ORDER: Comparator<LoadedAd> = COMPARATOR

        @JvmField
        val revenueComparator: Comparator<LoadedAd> = COMPARATOR
    }
}
