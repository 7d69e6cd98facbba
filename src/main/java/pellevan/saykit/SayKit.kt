@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit

import android.content.Context
import android.content.IntentFilter
import android.os.PowerManager
import com.google.gson.JsonElement
import java.util.UUID
import java.util.function.Consumer
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import pellevan.saykit.ads.AdEventsForwardTask
import pellevan.saykit.ads.AdsManager
import pellevan.saykit.ads.AppLovinInitListener
import pellevan.saykit.ads.CollectorMappingFlow
import pellevan.saykit.ads.DisplaySchedule
import pellevan.saykit.ads.DurationCollector
import pellevan.saykit.ads.EventHubCollectTask
import pellevan.saykit.ads.ForegroundCollector
import pellevan.saykit.ads.GlobalState
import pellevan.saykit.ads.ItemCollector
import pellevan.saykit.ads.LiveServerRequest
import pellevan.saykit.ads.LiveUpdatesTickCollector
import pellevan.saykit.ads.Locator
import pellevan.saykit.ads.MainDispatcher
import pellevan.saykit.ads.MappedStateFlow
import pellevan.saykit.ads.PowerSaveReceiver
import pellevan.saykit.ads.RefreshCollector
import pellevan.saykit.ads.RemoteConfigManager
import pellevan.saykit.ads.RewardedAdManager
import pellevan.saykit.ads.SayKitContainer
import pellevan.saykit.ads.StateCollector
import pellevan.saykit.ads.StateUpdateCollector
import pellevan.saykit.ads.awaitStartDelay
import pellevan.saykit.ads.ticker
import pellevan.saykit.ads.VolumeAwareDelegate
import com.applovin.sdk.AppLovinSdk

/**
 * The SDK's start and the public calls a game makes next to it.
 */
object SayKit {
    /** How often the live server is asked for updates. */
    val liveUpdatesInterval = 60.seconds

    /** The live-server path of the timer config. */
    const val TIMER_CONFIG_PATH = "timers"

    /**
     * Starts the SDK for the game's context (its running Activity, then the current activity with the app in the
     * foreground, or its Application before any activity): builds the container (reading the SayKit metadata from the
     * app's manifest; a missing or bad value throws IllegalArgumentException), then loads the config and sets going the
     * event sending, the collectors and, when the config enables them, the ad loaders. All network traffic goes
     * through [httpClient].
     */
    @JvmStatic
    @JvmOverloads
    fun start(context: Context, httpClient: OkHttpClient = OkHttpClient()): SayKitContainer {
        val container = SayKitContainer(context, httpClient)
        container.startJobs()
        return container
    }

    private fun SayKitContainer.startJobs() {
        val state = analyticsState
        state.setInstallId(preferences.getString("install_id", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("install_id", it).apply() })
        state.setSessionId(UUID.randomUUID().toString())
        sessionStore.setLastSession(state.sessionId)
        sessionStore.setLastTime(currentDateTime.value)
        bidCache.sessionId = state.sessionId
        bidCache.sessionLabel = state.startCount.toString()

        val foregroundCollector = ForegroundCollector(sdkContextWrapper)
        playingTimeTracker.setEnabled(activityProvider.foreground.value)
        // Undispatched, so the value dropped is the one at the start and no later change is lost.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            activityProvider.foreground.drop(1).collect {
                playingTimeTracker.setEnabled(it)
                foregroundCollector.emit(it)
            }
        }
        context.registerReceiver(
            PowerSaveReceiver({ mode: Boolean -> powerSaveOwner.powerSaveMode.value = mode }, powerSaveOwner),
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
        )
        scope.launch {
            volumeMonitor.changes.collect { VolumeAwareDelegate.logVolumeChange(volumeAwareDelegate, audioSettings.isMute, audioSettings.volume) }
        }
        scope.launch { appUpdateManager.collectClicks() }
        scope.launch { liveUpdatesInteractor.bids.collect(ItemCollector(bidCache)) }
        scope.launch { EventHubCollectTask()() }
        scope.launch { AdEventsForwardTask(adEventsMediator)() }
        // The display schedule and the UI state it feeds live on the main thread.
        scope.launch(MainDispatcher) { displaySchedule.states.collect(StateCollector(displaySchedule)) }
        scope.launch(MainDispatcher) { ticker(1.seconds).collect(DurationCollector(displaySchedule)) }
        scope.launch(MainDispatcher) { MappedStateFlow(DisplaySchedule.shown).collect(StateUpdateCollector(stateHolder)) }
        scope.launch(MainDispatcher) { CollectorMappingFlow<Unit>(displaySchedule.states).collect(RefreshCollector(stateHolder)) }
        scope.launch {
            awaitStartDelay()
            val timers = configService.loadConfig(TIMER_CONFIG_PATH) ?: return@launch
            withContext(MainDispatcher) { displaySchedule.show(timers.config.timer) }
        }
        scope.launch {
            RemoteConfigManager.loadInitialConfig(metadata.appKey, appInfo.version.name)
            try {
                RemoteConfigManager.awaitInitialized()
                liveUpdatesInteractor.justLoaded = true
                startAds()
            } catch (e: IllegalStateException) {
                Locator.logger.value.warning("[SayKit][start] ${e.message}")
                return@launch
            }
            ticker(liveUpdatesInterval).collect(LiveUpdatesTickCollector(bidCache))
        }
    }

    private suspend fun SayKitContainer.startAds() {
        val settings = RemoteConfigManager.config.ads_settings
        if (settings.maxsdk_enabled != 1) return
        withContext(MainDispatcher) {
            val sdk = suspendCancellableCoroutine<Any?> {
                AppLovinSdk.getInstance(context).initializeSdk(AppLovinInitListener(it as CancellableContinuationImpl<*>))
            }.let { AppLovinSdk.getInstance(context) }
            val amazon = settings.amazon_aps_enabled == 1
            if (amazon) amazonAds.init(settings.amazon_aps_app_id)
            val interstitialIds = settings.maxsdk_interstitial_ids.ifEmpty { listOfNotNull(settings.maxsdk_interstitial_id.ifEmpty { null }) }
            interstitialLoader.initIfNeeded(sdk, settings.amazon_aps_inter_slot_id.takeIf { amazon && it.isNotEmpty() }, interstitialIds,
                settings.maxsdk_interstitial_post_id.ifEmpty { null })
            interstitialLoader.load()
            val rewardedIds = settings.maxsdk_rewarded_ids.ifEmpty { listOfNotNull(settings.maxsdk_rewarded_id.ifEmpty { null }) }
            rewardedLoader.initIfNeeded(sdk, settings.amazon_aps_rewarded_slot_id.takeIf { amazon && it.isNotEmpty() }, rewardedIds,
                settings.maxsdk_rewarded_post_id.ifEmpty { null })
            AdsManager.rewardedEnabled.value = rewardedIds.isNotEmpty()
            RewardedAdManager.startSession()
            rewardedLoader.load()
        }
    }

    /**
     * Sets the game's callback for a remote config refreshed by [dispatchConfigUpdate] or by a manual reload
     * ([reloadConfigManually]); it is called on the io dispatcher.
     */
    @JvmStatic
    fun setRemoteConfigUpdatedCallback(callback: SayKitRemoteConfigUpdatedCallback?) {
        RemoteConfigManager.updatedCallback = callback
    }

    /** Refreshes the remote config, then calls the game's callback. */
    @JvmStatic
    fun dispatchConfigUpdate() {
        Locator.container.scope.launch { RemoteConfigManager.dispatchUpdate() }
    }

    /**
     * Asks the backend whether the config should be reloaded for the game's [source] (sent with config_migration); when
     * it says so, refreshes the remote config and calls the game's callback.
     */
    @JvmStatic
    fun reloadConfigManually(source: String) {
        Locator.container.scope.launch { RemoteConfigManager.reloadConfigManually(source) }
    }

    /**
     * Shows the loaded interstitial ad that pays most for the game's [placement] (sent with the ad's custom data). With
     * none loaded, nothing is shown and an sk_error event is sent.
     */
    @JvmStatic
    fun showInterstitial(placement: String) {
        Locator.container.run { scope.launch(MainDispatcher) { interstitialLoader.show(placement) } }
    }

    /**
     * Shows the loaded rewarded ad that pays most for the game's [placement]; the player's reward is reported with a
     * rewarded_received event. With none loaded, nothing is shown and an sk_error event is sent.
     */
    @JvmStatic
    fun showRewarded(placement: String) {
        Locator.container.run { scope.launch(MainDispatcher) { rewardedLoader.show(placement) } }
    }

    /**
     * Sends a game's own request to the live server: [body] is POSTed to the live server's [url] (a full URL, e.g.
     * https://live.example/live/server/leaderboard) and the answer's text, or why there is none, reaches [callback].
     */
    @JvmStatic
    fun requestLiveServer(url: String, body: JsonElement?, callback: SayKitRequestLiveServerCallback) {
        val request = LiveServerRequest(url, body, callback)
        Locator.container.scope.launch { Locator.container.liveUpdatesInteractor.api.request(request) }
    }

    /**
     * The player clicked the update popup: sends sk_app_update_popup_click and opens the app's store page (the market
     * link, else the web page).
     */
    @JvmStatic
    fun onUpdatePopupClick() = Locator.container.appUpdateManager.onUpdateClick()

    /**
     * Asks the player for an in-app review through Google Play, over the current activity. A failed request is logged.
     */
    @JvmStatic
    fun requestReview() {
        Locator.container.scope.launch {
            try {
                Locator.container.inAppReview.launchReview()
            } catch (ex: Exception) {
                if (ex is CancellationException) throw ex
                Locator.logger.value.error("[InAppReview][launch]", ex)
            }
        }
    }

    /**
     * Shows the consent popup over the current activity (title, message, accept and decline buttons, a link to the
     * privacy policy); the player's answer (true when accepted) reaches [callback].
     */
    @JvmStatic
    fun showConsentPopup(title: String, message: String, acceptLabel: String, declineLabel: String, policyUrl: String,
                         callback: Consumer<Boolean>) {
        val sdk = Locator.container
        sdk.scope.launch { callback.accept(sdk.consentManager.ask(sdk.consentPopup, title, message, acceptLabel, declineLabel, policyUrl)) }
    }
}
