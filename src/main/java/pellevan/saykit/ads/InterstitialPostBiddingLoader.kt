/*
 * Wraps one MAX interstitial for post-bidding. load creates the ad and, through
 * MaxAdEventListener, feeds its callbacks into platformEvents. awaitAd sets the floor, starts a
 * load and waits for the first loaded or failed event, and show displays the ad. load must come
 * first: until it has run, interstitialAd is null, so awaitAd starts no load and show does
 * nothing.
 */
package pellevan.saykit.ads

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import pellevan.shared.util.asString

/**
 * The interstitial post-bidding platform: one MAX interstitial whose callbacks MaxAdEventListener turns into events.
 */
class InterstitialPostBiddingLoader(private val dependencies: SdkDependencies) : PlatformImpl(dependencies) {
    override val adType = AdType.Interstitial
    override val loaderName = "AdInterstitialPostBiddingLoader"

    var interstitialAd: MaxInterstitialAd? = null

    override suspend fun load(activity: Activity, sdk: AppLovinSdk, adUnitId: String) {
        val ad = MaxInterstitialAd(adUnitId, sdk, activity)
        ad.setExtraParameter("disable_auto_retries", "true")
        // UNDISPATCHED starts collecting right away on the calling thread, so the listener is set
        // before interstitialAd is assigned and before any loadAd can run.
        dependencies.scope.launch(MainDispatcher, CoroutineStart.UNDISPATCHED) {
            callbackFlow<Any?> {
                runSuspending(block = { ad.setListener(MaxAdEventListener(this@InterstitialPostBiddingLoader, this)) })
                // Keeps the flow open, and the listener attached, until the SDK's scope is
                // cancelled.
                awaitClose()
            }.collect { platformEvents.emit(it as AdEvent) }
        }
        interstitialAd = ad
    }

    override fun isReady() = interstitialAd?.isReady == true

    override suspend fun awaitAd(minPrice: Float): LoadedAd? {
        logger.log("[$loaderName][loadAd] floor=$minPrice")
        // The floor goes to the SDK as text under this extra parameter before each load.
        interstitialAd?.setExtraParameter("jC7Fp", minPrice.asString)
        // loadAd runs when collection starts. Only the first loaded or failed event ends the wait,
        // and a failure gives null. No timeout is applied here.
        return platformEvents
            .onStart { interstitialAd?.loadAd() }
            .first { it is AdLoadedEvent || it is AdLoadFailedEvent }
            .let { it as? AdLoadedEvent }
            ?.ad
    }

    override fun show(rootActivity: Activity, placement: String?) {
        interstitialAd?.showAd(null, placement, rootActivity)
    }
}
