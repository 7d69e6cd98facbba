package pellevan.saykit.ads

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A bidding signal an ad request carries: the network and its token.
 */
class SignalModel(val network: String, val token: String)

typealias BidInfo = SignalModel

/**
 * A bid that arrives on the live bid flow: a floor price for the next loads and the network's signal.
 */
class Bid(val price: Float, val signal: SignalModel?)

/**
 * Holds the floors and signals the ad loaders request with, the live-update session they belong to, and the revenue of
 * each loaded ad. Floors are kept highest first, so a load cycle tries the best price first.
 */
class BidCache(@JvmField val components: SayKitContainer) : BidProvider {
    @JvmField val lock = Any()
    @JvmField var sessionId: String = ""
    @JvmField var sessionLabel: String = ""
    var floors: List<Float>? = null
        private set
    private var signals: List<SignalModel>? = null

    /** Revenue of loaded ads per ad type, as recorded by the event collectors. */
    val revenue = HashMap<AdType, Double>()

    fun signals(): List<SignalModel>? = synchronized(lock) { signals }

    fun storeBid(bid: Bid) = synchronized(lock) {
        floors = ((floors ?: emptyList()) + bid.price).sortedDescending()
        bid.signal?.let { signals = (signals ?: emptyList()) + it }
    }

    /**
     * Records a loaded ad's revenue; a reload replaces what the first load recorded.
     */
    fun recordRevenue(
        adType: AdType,
        networkName: String?,
        revenue: Double,
        floor: Float?,
        floorStep: Int?,
        bidding: Boolean,
        reload: Boolean,
        count: Int,
        position: Int,
    ) = synchronized(lock) {
        this.revenue[adType] = if (reload) revenue else (this.revenue[adType] ?: 0.0) + revenue
    }
}

/**
 * Writes bidding signals into an ad request's JSON.
 */
object JsonUtil {
    fun addSignals(obj: JsonObject, signals: List<SignalModel>?) {
        if (signals.isNullOrEmpty()) return
        obj.add("signals", JsonArray().apply {
            signals.forEach { add(JsonObject().apply { addProperty("network", it.network); addProperty("token", it.token) }) }
        })
    }
}
