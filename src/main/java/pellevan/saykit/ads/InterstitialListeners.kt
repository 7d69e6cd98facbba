package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.WeakHashMap
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Where an interstitial loader's MAX callbacks go: load events to AdEventCollector, reloads and reload failures to
 * the channels that observeReloads and observeReloadFailures open.
 */
private class InterstitialChannels {
    val loaded = MutableSharedFlow<AdEvent>(extraBufferCapacity = 64)
    @Volatile var reloads: SendChannel<ReloadedEvent>? = null
    @Volatile var failures: ProducerScope<ReloadFailedEvent>? = null
}

private val channelsByLoader = WeakHashMap<InterstitialLoader, InterstitialChannels>()

private val InterstitialLoader.channels: InterstitialChannels
    get() = synchronized(channelsByLoader) { channelsByLoader.getOrPut(this) { InterstitialChannels() } }

/**
 * Moves the waterfall on after the current unit loaded or failed: the first unit tries its remaining floors first.
 */
private fun InterstitialLoader.advance() {
    if (currentIndex != 0 || currentFloor == null) currentIndex++
    loadNext()
}

/**
 * Listens to every MAX interstitial of the loader and sends load starts (ResetEvent) and loads (LoadedEvent) to
 * AdEventCollector until the SDK's scope ends. A load or failure of a unit that already has an ad is a reload.
 */
internal suspend fun InterstitialLoader.attachListeners() {
    val channels = channels
    loaders.forEach { it.setListener(InterstitialListener(this, it, channels)) }
    merge(loadEvents.map { ResetEvent() }, channels.loaded).collect(AdEventCollector.instance)
}

private class InterstitialListener(
    private val loader: InterstitialLoader,
    private val ad: MaxInterstitialAd,
    private val channels: InterstitialChannels,
) : MaxAdListener {
    override fun onAdLoaded(maxAd: MaxAd) {
        val old = loader.loadedAds[maxAd.adUnitId]
        if (old != null) {
            channels.reloads?.let { loader.onAdReloaded(it, old.ad, maxAd) }
            return
        }
        loader.elapsedTime = loader.currentDuration.value
        val loaded = loader.createLoadedAd(maxAd)
        loader.loadedAds[maxAd.adUnitId] = loaded
        channels.loaded.tryEmit(LoadedEvent(loaded))
        loader.advance()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val old = loader.loadedAds[adUnitId]
        if (old != null) {
            channels.failures?.let { loader.onAdReloadFailed(it, error, old) }
            return
        }
        loader.advance()
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        loader.showEvents.tryEmit(Unit)
    }

    override fun onAdHidden(maxAd: MaxAd) {
        loader.loadedAds.remove(maxAd.adUnitId)
        loader.load()
    }

    override fun onAdClicked(maxAd: MaxAd) = Unit

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        loader.loadedAds.remove(maxAd.adUnitId)
    }
}

/**
 * Sends the loader's reloads to AdEventCollector while the SDK's scope runs.
 */
internal suspend fun InterstitialLoader.observeReloads() {
    val channels = channels
    callbackFlow<ReloadedEvent> {
        channels.reloads = this
        awaitClose { channels.reloads = null }
    }.collect(AdEventCollector.instance)
}

/**
 * Sends the loader's reload failures to AdEventCollector while the SDK's scope runs.
 */
internal suspend fun InterstitialLoader.observeReloadFailures() {
    val channels = channels
    callbackFlow<ReloadFailedEvent> {
        channels.failures = this
        awaitClose { channels.failures = null }
    }.collect(AdEventCollector.instance)
}
