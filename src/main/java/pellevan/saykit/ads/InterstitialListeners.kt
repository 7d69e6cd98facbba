package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Where an interstitial loader's MAX callbacks go: load events to InterstitialEventCollector, reloads and reload failures to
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
 * Moves the walk on after the current unit loaded or failed: a unit that failed at a floor (only the first unit has
 * floors) tries the next floor first. When the walk is over, its best ad goes to post-bidding; with no ad at all the
 * load failed.
 */
private fun InterstitialLoader.advance(loaded: Boolean) {
    if (loaded || currentFloor == null) currentIndex++
    loadNext()
    if (loading) return
    val platform = adPlatform as PlatformImpl
    val best = selectBestLoadedAd(platform.loadMode ?: LoadMode.Default)
    if (best != null) {
        platform.notifyLoaded(best)
    } else if (loadedAds.isEmpty()) {
        InterstitialManager.isLoading = false
        InterstitialManager.isLoadFailed = true
    }
}

/**
 * Listens to every MAX interstitial of the loader and sends load starts (ResetEvent) and loads (LoadedEvent) to
 * InterstitialEventCollector until the SDK's scope ends. A load or failure of a unit that already has an ad is a reload.
 */
internal suspend fun InterstitialLoader.attachListeners(): Unit = coroutineScope {
    val channels = channels
    loaders.forEach { it.setListener(InterstitialListener(this@attachListeners, it, channels)) }
    // Both flows are subscribed to before this first suspends, so the first load start is not lost.
    launch(start = CoroutineStart.UNDISPATCHED) { loadEvents.collect { InterstitialEventCollector.instance.emit(ResetEvent()) } }
    channels.loaded.collect(InterstitialEventCollector.instance)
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
        EventHub.events.tryEmit(InterstitialLoadEvent(false, AdEventInfo(maxAd)))
        loader.advance(true)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val old = loader.loadedAds[adUnitId]
        if (old != null) {
            channels.failures?.let { loader.onAdReloadFailed(it, error, old) }
            return
        }
        loader.advance(false)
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
        loader.load()
    }
}

/**
 * Sends the loader's reloads to InterstitialEventCollector while the SDK's scope runs.
 */
internal suspend fun InterstitialLoader.observeReloads() {
    val channels = channels
    callbackFlow<ReloadedEvent> {
        channels.reloads = this
        awaitClose { channels.reloads = null }
    }.collect(InterstitialEventCollector.instance)
}

/**
 * Sends the loader's reload failures to InterstitialEventCollector while the SDK's scope runs.
 */
internal suspend fun InterstitialLoader.observeReloadFailures() {
    val channels = channels
    callbackFlow<ReloadFailedEvent> {
        channels.failures = this
        awaitClose { channels.failures = null }
    }.collect(InterstitialEventCollector.instance)
}
