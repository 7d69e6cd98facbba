/*
 * Keeps tutorial progress and version markers in Prefs and reports analytics events through the
 * tracker that Locator supplies. The init block reads the stored values into memory. Tutorial
 * tracking updates the in-memory copies and then writes them back to Prefs. Version checks compare
 * the stored string with the current one. They stay silent on first run and report only when a
 * stored value differs. Offer tracking encodes AdsManager state as 0/1 flags. trackThrottled
 * limits trackOffer to one report per ad unit in each THROTTLE_SECONDS window of the given history
 * map.
 */
package pellevan.saykit.ads

import java.util.LinkedHashMap
import kotlinx.coroutines.launch
import pellevan.shared.util.isEmpty

object Analytics {
    const val TUTORIAL_HISTORY_KEY = "SAYKIT_TUTORIAL_HISTORY"
    const val TUTORIAL_STEP_KEY = "SAYKIT_TUTORIAL_STEP"
    const val FIRST_INTERSTITIAL_SHOWN_KEY = "SAYKIT_ANALYTIC_FIRST_INTERSTITIAL_SHOWN"
    const val APP_VERSION_KEY = "SAYKIT_APP_VERSION"
    const val UPDATE_APP_VERSION_KEY = "SAYKIT_UPDATE_APP_VERSION"

    var tutorialHistory = ""
    var tutorialStep = 0
    var firstInterstitialShown = false

    /**
     * Runs once, on first access of the object, so the in-memory fields start from whatever Prefs
     * holds at that moment.
     */
    init {
        firstInterstitialShown = Prefs.getInt(FIRST_INTERSTITIAL_SHOWN_KEY).asFlag()
        tutorialHistory = Prefs.getString(TUTORIAL_HISTORY_KEY)
        tutorialStep = Prefs.getInt(TUTORIAL_STEP_KEY)
    }

    /**
     * An empty stored value means first run: the version is recorded without an event. After that,
     * a change from stored "1.2" to current "1.3" stores "1.3" and sends version_update with
     * s1="1.2" and s2="1.3". Any exception is reported as an sk_exception event instead of being
     * thrown.
     */
    fun trackVersionUpdate() {
        try {
            val currentVersion = Locator.versionProvider.value.version
            val lastVersion = Prefs.getString(UPDATE_APP_VERSION_KEY)
            if (lastVersion.length == 0) {
                Prefs.putString(UPDATE_APP_VERSION_KEY, currentVersion)
            } else if (lastVersion != currentVersion) {
                Prefs.putString(UPDATE_APP_VERSION_KEY, currentVersion)
                sendEvent("version_update", 0, s1 = lastVersion, s2 = currentVersion)
            }
        } catch (exc: Throwable) {
            sendEvent("sk_exception", 0, s1 = "AnalyticsEvent.trackVersionUpdate exc: " + exc.message)
        }
    }

    fun trackAppUpdate() {
        try {
            // The version name and code are joined with a dot, so name "2.0" with code 15 gives
            // "2.0.15".
            val currentVersion = "${Locator.appInfo.value.version.name}.${Locator.appInfo.value.version.code}"
            val lastVersion = Prefs.getString(APP_VERSION_KEY)
            if (lastVersion.length == 0) {
                Prefs.putString(APP_VERSION_KEY, currentVersion)
            } else if (lastVersion != currentVersion) {
                Prefs.putString(APP_VERSION_KEY, currentVersion)
                sendEvent("app_update", 0, s1 = lastVersion, s2 = currentVersion)

                // handleAppUpdate is launched on Locator's scope, so it runs after this method
                // returns and its failures are outside the surrounding catch.
                Locator.scope.value.launch {
                    handleAppUpdate()
                }

            }
        } catch (exc: Throwable) {
            sendEvent("sk_exception", 0, s1 = "AnalyticsEvent.trackAppUpdate exc: " + exc.message)
        }
    }

    /**
     * Every event is sent with n4 fixed at 0 and s3 fixed at null.
     */
    private fun sendEvent(
        name: String,
        n1: Int = 0,
        n2: Int = 0,
        n3: Int = 0,
        s1: String? = null,
        s2: String? = null,
    ) {
        Locator.tracker.value.track(
            name = name,
            n1 = n1,
            n2 = n2,
            n3 = n3,
            n4 = 0,
            s1 = s1,
            s2 = s2,
            s3 = null,
        )
    }

    fun trackOffer(
        adUnitId: String?,
        placement: String?,
        rewarded: Boolean,
    ) {
        if (rewarded) {
            var success = 0

            if (AdsManager.rewardedEnabled.value) {
                // The id is normalised only for the isBlocked check: null becomes
                // "ad_rewarded_null" and a blank or whitespace-only id becomes
                // "ad_rewarded_empty".
                val normalizedAdUnitId = adUnitId?.trim()?.let { if (it.isEmpty()) "ad_rewarded_empty" else it } ?: "ad_rewarded_null"
                success = if (AdsManager.isBlocked(normalizedAdUnitId, true, 0) || !AdsManager.isUsingFallback()) 0 else 1
            }

            val usedFallback = if (AdsManager.isUsingFallback()) 1 else 0
            val rewardedConnectionError = if (AdsManager.rewardedState() is ConnectionErrorState) 1 else 0

            // s1 carries the raw adUnitId, or "" when it is null, not the normalised form.
            sendEvent(
                name = "rewarded_offer",
                n1 = success,
                n2 = usedFallback,
                n3 = rewardedConnectionError,
                s1 = adUnitId ?: "",
                s2 = placement
            )
        } else {
            // For interstitials, n1 and n2 are 0/1 flags for "no backoff" and "internet
            // available".
            val noBackoff = if (AdsManager.hasNoBackoff(adUnitId, 0)) 1 else 0
            val internet = if (AdsManager.hasInternet()) 1 else 0

            sendEvent(
                name = "interstitial_offer",
                n1 = noBackoff,
                n2 = internet,
                s1 = adUnitId ?: "",
                s2 = placement
            )
        }
    }

    /**
     * Each map holds ad unit id to last report time in whole seconds, which is the shape
     * trackThrottled expects for its history argument.
     */
    val throttleTimestamps = LinkedHashMap<String, Int>()
    val throttleHistory = LinkedHashMap<String, Int>()
    val offerHistory = LinkedHashMap<String, Int>()
    const val THROTTLE_SECONDS = 5

    fun trackThrottled(
        adUnitId: String,
        placement: String?,
        history: LinkedHashMap<String, Int>,
        rewarded: Boolean,
    ) {

        val timestamp = history[adUnitId]
        // Example: with 100 stored, a call at second 104 is dropped because 4 < 5. A call at
        // second 105 stores 105 and reports. An id with no entry always reports.
        if (timestamp == null || currentTimeSeconds().toInt() - timestamp >= THROTTLE_SECONDS) {
            history[adUnitId] = currentTimeSeconds().toInt()
            trackOffer(adUnitId, placement, rewarded)
        }
    }

    fun trackTutorialStep(
        tutorialName: String,
        stepName: String,
    ) {
        val step = "${tutorialName}_${stepName}"
        // tutorialHistory is a ", "-joined list ending with a trailing separator, so splitting it
        // also yields an empty last item, which never matches a step.
        if (step !in tutorialHistory.split(", ")) {
            // The counter is incremented before sending, so the first new step reported from a
            // stored 0 carries n1=1.
            tutorialStep += 1
            sendEvent(
                name = "tutorial_step",
                n1 = tutorialStep,
                s1 = tutorialName,
                s2 = stepName
            )
            // The trailing ", " keeps the string in the format that the split above expects.
            tutorialHistory += "$step, "
            // Both values are persisted so that deduplication and numbering continue after a
            // restart.
            Prefs.putString(TUTORIAL_HISTORY_KEY, tutorialHistory)
            Prefs.putInt(TUTORIAL_STEP_KEY, tutorialStep)
        }
    }
}
