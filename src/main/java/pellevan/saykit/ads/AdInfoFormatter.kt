package pellevan.saykit.ads

import com.applovin.mediation.MaxAd

/**
 * Builds the ad info text sent with ad events: "name=value" pairs joined by ";". Bit (slot + 2) of mask leaves a slot
 * out (slot 0 is the ad), and null slots are always left out.
 */
object AdInfoFormatter {
    private val names = listOf(
        "ad", "cached", "expired", "floor", "floor_type", "placement", "bidding", "ad_unit",
        "network", "step", "count", "position", "group", "extra",
    )

    @JvmStatic
    fun format(
        ad: MaxAd?,
        cached: Boolean,
        expired: Boolean,
        floor: Float?,
        floorType: String?,
        placement: String?,
        bidding: Boolean?,
        adUnit: String?,
        network: String?,
        step: Int?,
        count: Int?,
        position: Int?,
        group: String?,
        extra: String?,
        mask: Int,
    ): String {
        val values = listOf<Any?>(ad, cached, expired, floor, floorType, placement, bidding, adUnit, network, step, count, position, group, extra)
        return values.indices
            .filter { mask and (1 shl (it + 2)) == 0 && values[it] != null }
            .joinToString(";") { i ->
                val value = values[i]
                if (value is MaxAd) "network=${value.networkName};revenue=${value.revenue}" else "${names[i]}=$value"
            }
    }
}
