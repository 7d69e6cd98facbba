/*
 * Calls SayGamesMediationAdapter directly, the way MAX would. The listeners append what they hear
 * to the shared heard list, so each test checks the order and text of the callbacks. Loading a
 * SayPromo ad unit that was registered must report loaded with that unit's id. An unregistered
 * unit must fail with code 1 and a message that names it. Signal collection with the application
 * context yields a signal that starts with the package name, and a null context fails with "No
 * context".
 */
package pellevan.saykit

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener
import com.applovin.mediation.adapters.SayGamesMediationAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saypromo.SayPromo

/** J16: the SDK's MAX adapter for SayPromo, called as MAX calls it. */
@RunWith(RobolectricTestRunner::class)
class MediationAdapterTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own adapter and an
     * empty heard list.
     */
    private val adapter = SayGamesMediationAdapter()
    private val heard = mutableListOf<String>()

    @Test
    fun anInterstitialLoadsThroughSayPromoAndItsErrorReachesMaxMapped() {
        val listener = object : MaxInterstitialAdapterListener {
            override fun onInterstitialAdLoaded(extraInfo: Bundle) { heard.add("loaded ${extraInfo.getString("ad_unit_id")}") }
            override fun onInterstitialAdLoadFailed(error: MaxAdapterError) { heard.add("failed ${error.code} ${error.message}") }
        }
        // The unit is registered with SayPromo first; "unknown" is never registered, so its load
        // fails.
        SayPromo.addAdUnit("promo_inter")
        adapter.loadInterstitialAd("promo_inter", listener)
        assertEquals("promo_inter", adapter.loadedAd.ad.adUnitId)
        adapter.loadInterstitialAd("unknown", listener)
        assertEquals(listOf("loaded promo_inter", "failed 1 Unknown ad unit: unknown"), heard)
    }

    @Test
    fun theBiddingTokenOrItsErrorReachesMax() {
        val listener = object : MaxSignalCollectionListener {
            // Only the part before the first colon is kept, which the test expects to be the
            // package name.
            override fun onSignalCollected(signal: String) { heard.add(signal.substringBefore(':')) }
            override fun onSignalCollectionFailed(errorMessage: String) { heard.add(errorMessage) }
        }
        adapter.collectSignal(RuntimeEnvironment.getApplication(), listener)
        adapter.collectSignal(null, listener)
        assertEquals(listOf("com.example.game", "No context"), heard)
    }
}
