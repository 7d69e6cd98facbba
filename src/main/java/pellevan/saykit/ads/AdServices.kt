@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.gson.JsonObject
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Knows the app's current activity (the ad SDKs show into it) and whether the app is in the foreground, from the
 * Application's activity lifecycle callbacks.
 */
class ActivityProviderImpl(context: Context) : ActivityProvider {
    private val current = MutableStateFlow<WeakReference<Activity>?>(null)
    private val started = mutableSetOf<Activity>()
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> get() = _foreground

    init {
        // A start from the game's running activity: it is the current one and the app is in the foreground.
        (context as? Activity)?.let { current.value = WeakReference(it); started += it; _foreground.value = true }
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                current.value = WeakReference(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                started += activity
                _foreground.value = true
            }

            override fun onActivityResumed(activity: Activity) {
                current.value = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                started -= activity
                if (started.isEmpty()) _foreground.value = false
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                if (current.value?.get() === activity) current.value = null
            }
        })
    }

    /** The current activity, waiting until there is one. */
    suspend fun awaitActivity(): Activity = current.filterNotNull().first { it.get() != null }.get()!!
}

/**
 * An Amazon APS bid: its response, attached to the MAX loaders as a local extra parameter.
 */
class SuccessResult(val response: DTBAdResponse)

/**
 * A failed Amazon APS bid: its error, attached to the MAX loaders instead.
 */
class ErrorResult(val error: AdError)

/**
 * Fetches Amazon APS bids for a slot.
 */
class AmazonAdsImpl(private val context: Context) : AmazonAds, TaskScope {
    /** Registers the app with Amazon APS. */
    fun init(appId: String) = AdRegistration.getInstance(appId, context)

    /** A SuccessResult or an ErrorResult for the slot. */
    suspend fun fetchBid(slotId: String): Any = withContext(MainDispatcher) {
        suspendCancellableCoroutine { continuation ->
            DTBAdRequest().apply {
                setSizes(DTBAdSize(slotId))
                loadAd(DtbCallbackBridge(continuation as CancellableContinuationImpl<*>))
            }
        }
    }
}

/**
 * Builds the custom data a MAX ad is shown with, as JSON: the placement, when the ad loaded (seconds on the SDK clock) and
 * how long its load took.
 */
class CustomDataBuilder : AdInfo {
    fun build(placement: String, timestamp: Long, elapsed: Long): String = JsonObject().apply {
        addProperty("placement", placement)
        addProperty("timestamp", timestamp)
        addProperty("elapsed", elapsed)
    }.toString()
}
