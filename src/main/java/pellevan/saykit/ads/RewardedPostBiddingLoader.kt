/*
 * Loads and shows an AppLovin MAX rewarded ad for the rewarded platform. load creates the ad
 * instance for the unit, disables automatic retries, attaches a RewardedAdListener and stores the
 * instance. awaitAd then sets a price floor, starts a load and waits for the first value on
 * events. It returns the ad only when that value is an AdLoadedEvent. show and isReady act on the
 * stored instance and, before load, do nothing or report false. The reload callbacks update the
 * inherited loadedAd and report the change on the channel they are given.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import pellevan.shared.util.asString

class RewardedPostBiddingLoader
constructor(
    dependencies: SdkDependencies,
) : PlatformImpl(dependencies), RewardedPlatform {

    override val adType = AdType.Rewarded
    override val loaderName = "AdRewardedPostBiddingLoader"

    val events = MutableSharedFlow<AdEvent>()

    var rewardedAd: MaxRewardedAd? = null

    override suspend fun load(
        activity: Activity,
        sdk: AppLovinSdk,
        adUnitId: String,
    ) {
        val ad = MaxRewardedAd.getInstance(adUnitId, sdk, activity)
        ad.setExtraParameter("disable_auto_retries", "true")
        runSuspending(block = {
            ad.setListener(RewardedAdListener(ad, this@RewardedPostBiddingLoader))
        })
        rewardedAd = ad
    }

    // False both before load has stored an instance and while the stored ad is not yet loaded.
    override fun isReady() = rewardedAd?.isReady == true

    // Returns null when the first event is anything other than AdLoadedEvent, for example a load
    // failure.
    override suspend fun awaitAd(minPrice: Float): LoadedAd? {
        logger.log("[$loaderName][loadAd] floor=$minPrice")

        // The floor is set on the stored instance before loading, so it applies to the load
        // started below.
        rewardedAd?.setExtraParameter("jC7Fp", minPrice.asString)

        // Waits for the first load result reported after the load is started
        return events
            .onStart { rewardedAd?.loadAd() }
            .first()
            .let { it as? AdLoadedEvent }
            ?.ad
    }

    override fun show(
        rootActivity: Activity,
        placement: String?,
    ) {
        rewardedAd?.showAd(null, placement, rootActivity)
    }

    // An existing loadedAd is replaced with the new ad and the current duration. Without one, a
    // fresh LoadedAd is built. The event carries both the old and new info.
    fun onAdReloaded(
        events: SendChannel<AdEvent>,
        expiredAd: MaxAd,
        newAd: MaxAd,
    ) {
        logger.log("[$loaderName][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val oldInfo = loadedAd
        val duration = currentDuration
        val newInfo = if (oldInfo != null) {
            oldInfo.replace(newAd, duration)
        } else {
            buildLoadedAd(newAd)
        }
        loadedAd = newInfo
        events.trySend(AdReloadedEvent(
            oldAdInfo = oldInfo,
            newAdInfo = newInfo,
        ))
    }

    // loadedAd is cleared before the event is sent, while the event still reports the old info it
    // was given.
    fun onAdReloadFailed(
        events: ProducerScope<AdEvent>,
        error: MaxError,
        oldAdInfo: LoadedAd?,
    ) {
        logger.error("[$loaderName][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        loadedAd = null
        events.trySend(AdReloadFailedEvent(error, oldAdInfo))
    }
}
