package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Listens to the rewarded loader's MAX ads: load starts and every MAX callback become events on the loader's adEvents.
 * A load or failure of a unit that already has an ad is a reload.
 */
internal class LoadersInitTask(private val loader: RewardedAdLoader) {
    suspend operator fun invoke(): Unit = coroutineScope {
        // The load starts are subscribed to before this first suspends, so the first one is counted.
        launch(start = CoroutineStart.UNDISPATCHED) { loader.loadTrigger.collect { loader.adEvents.emit(RewardedLoadStartedEvent()) } }
        callbackFlow<Any> {
            loader.loaders.forEach { it.setListener(Listener(this)) }
            awaitClose()
        }.collect { loader.adEvents.emit(it) }
    }

    private inner class Listener(private val scope: ProducerScope<Any>) : MaxRewardedAdListener {
        private fun loaded(ad: MaxAd) = loader.loadedAds[ad.adUnitId] ?: with(loader) { ad.toAdInfo() }

        /**
         * As the interstitial walk: the next floor after a failure at one, else the next unit; the walk's best ad
         * goes to post-bidding.
         */
        private fun advance(loaded: Boolean) {
            if (loaded || loader.currentFloor == null) loader.currentIndex++
            loader.loadNext()
            val platform = loader.platform() as PlatformImpl
            if (!loader.loading) loader.selectBestAd(platform.loadMode ?: LoadMode.Default)?.let(platform::notifyLoaded)
        }

        override fun onAdLoaded(ad: MaxAd) {
            val old = loader.loadedAds[ad.adUnitId]
            if (old != null) {
                loader.onAdReloaded(scope, old.maxAd, ad)
                return
            }
            loader.loadEndTime = loader.currentDuration.value
            val loaded = with(loader) { ad.toAdInfo() }
            loader.loadedAds[ad.adUnitId] = loaded
            scope.trySend(AdLoadedEvent(loaded))
            EventHub.events.tryEmit(RewardedLoadEvent(false, AdEventInfo(ad)))
            advance(true)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            val old = loader.loadedAds[adUnitId]
            if (old != null) {
                loader.onAdReloadFailed(scope, error, old)
                return
            }
            scope.trySend(AdLoadFailedEvent(error))
            advance(false)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val loaded = loaded(ad)
            scope.trySend(RewardedShownEvent(ad, loaded))
            scope.trySend(AdDisplayedEvent(loaded, null))
        }

        override fun onAdHidden(ad: MaxAd) {
            scope.trySend(AdHiddenEvent(loaded(ad)))
            loader.loadedAds.remove(ad.adUnitId)
            loader.load()
        }

        override fun onAdClicked(ad: MaxAd) = Unit

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            scope.trySend(AdDisplayFailedEvent(error, loaded(ad)))
            loader.loadedAds.remove(ad.adUnitId)
            loader.load()
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            scope.trySend(RewardedReceivedEvent(loaded(ad)))
        }
    }
}

/**
 * Passes the rewarded post-bidding platform's events to the rewarded loader's adEvents (clicks stay on the platform).
 */
internal class PlatformInitTask(private val loader: RewardedAdLoader) {
    suspend operator fun invoke() {
        (loader.platform() as PlatformImpl).adEvents
            .filter { it !is AdClickedEvent }
            .collect { loader.adEvents.emit(it) }
    }
}

/**
 * Hands every event of the rewarded loader to AdsEventCollector.
 */
internal class EventsInitTask(private val loader: RewardedAdLoader) {
    suspend operator fun invoke() {
        loader.adEvents.collect(AdsEventCollector.INSTANCE)
    }
}
