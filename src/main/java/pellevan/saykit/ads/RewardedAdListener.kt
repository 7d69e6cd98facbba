/*
 * MAX callbacks never wait: each one becomes an event put with trySend into an unlimited channel,
 * and one coroutine on the locator's scope drains it, emitting each event to the loader's events
 * before its platform events, so both flows see the same order. Whether a load callback counts as
 * a reload depends on whether the loader still holds an ad.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * Turns the rewarded post-bidding ad's MAX callbacks into events, in order, on the loader's flows: `events` (what
 * awaitAd waits on) and the platform's events for the rewarded event collector. A load while an ad is held is a reload.
 */
class RewardedAdListener(private val ad: MaxRewardedAd, private val loader: RewardedPostBiddingLoader) : MaxRewardedAdListener {
    /**
     * Unlimited capacity, so trySend from a callback is not refused for lack of room.
     */
    private val queue = Channel<AdEvent>(Channel.UNLIMITED)
    /**
     * Presents the queue as a ProducerScope, so the loader's reload handlers send into the same
     * ordered stream.
     */
    private val producer = object : ProducerScope<AdEvent>, CoroutineScope by Locator.scope.value, SendChannel<AdEvent> by queue {
        override val channel: SendChannel<AdEvent>
            get() = this
    }

    init {
        Locator.scope.value.launch {
            for (event in queue) {
                loader.events.emit(event)
                loader.platformEvents.emit(event)
            }
        }
    }

    /**
     * The held ad when there is one, otherwise a fresh record built from the MAX ad and the last
     * request floor.
     */
    private fun current(maxAd: MaxAd) = loader.loadedAd ?: loader.buildLoadedAd(maxAd)

    override fun onAdLoaded(maxAd: MaxAd) {
        val old = loader.loadedAd
        if (old != null) {
            loader.onAdReloaded(producer, old.ad, maxAd)
        } else {
            loader.onLoaded(maxAd)
            queue.trySend(AdLoadedEvent(loader.buildLoadedAd(maxAd)))
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val old = loader.loadedAd
        if (old != null) {
            loader.onAdReloadFailed(producer, error, old)
        } else {
            loader.onLoadFailed(error)
            queue.trySend(AdLoadFailedEvent(error))
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        queue.trySend(RewardedShownEvent(maxAd, current(maxAd)))
        queue.trySend(AdDisplayedEvent(current(maxAd), loader.placement))
    }

    override fun onAdHidden(maxAd: MaxAd) {
        queue.trySend(AdHiddenEvent(current(maxAd)))
        // Cleared only after the hidden event has been queued, so current() above still returns
        // the held ad.
        loader.loadedAd = null
    }

    override fun onAdClicked(maxAd: MaxAd) {
        queue.trySend(AdClickedEvent(maxAd))
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        queue.trySend(AdDisplayFailedEvent(error, current(maxAd)))
        loader.reset()
    }

    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        queue.trySend(RewardedReceivedEvent(current(maxAd)))
    }
}
