/*
 * Exercises three store features through a started SDK. The update popup click sends its analytics
 * event and opens a market: URI, or the https Play web page when the market intent cannot start.
 * The subscriptions opener builds the Play subscriptions URL from package and product id and opens
 * nothing for null. In-app review runs with its ReviewManager replaced by delegates around a
 * FakeReviewManager, so the test can see the launched flow and inject a failing request.
 */
package pellevan.saykit

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.testing.FakeReviewManager
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.Host.waitFor

/** J14: the update popup's store links, subscriptions and in-app review. */
@RunWith(RobolectricTestRunner::class)
class StoreAndReviewTest {
    @get:Rule val host = Host()
    private val app = shadowOf(host.app)

    /**
     * Pops the next started activity from the shadow app and returns its data URI, or null when
     * nothing was started.
     */
    private fun nextUrl() = app.nextStartedActivity?.dataString

    @Test
    fun anUpdateClickSendsItsEventAndOpensTheMarketElseTheWebStorePage() {
        val sdk = host.start()
        SayKit.onUpdatePopupClick()
        waitFor { app.peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.example.game", nextUrl())
        sdk.endpointClient.endpoint.e()
        waitFor { host.backend.events().any { it["event"].asString == "sk_app_update_popup_click" } }

        val web = "https://play.google.com/store/apps/details?id=com.example.game"
        // With activity checking on, the shadow refuses to start intents that nothing resolves, so
        // the market: URI fails and the click must fall back to the web URL, which gets a browser
        // resolver just below.
        app.checkActivities(true)
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        SayKit.onUpdatePopupClick()
        waitFor { app.peekNextStartedActivity() != null }
        assertEquals(web, nextUrl())
    }

    @Test
    fun aSubscriptionOpensItsPlayPageAndANullProductIdNothing() = runBlocking<Unit> {
        val opener = host.start().subscriptionsOpener
        opener.openSubscription("gold.monthly")
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.example.game&sku=gold.monthly", nextUrl())
        opener.openSubscription(null)
        assertNull(nextUrl())
    }

    @Test
    fun aReviewGetsItsInfoAndLaunchesTheFlowAndAFailedRequestThrowsItsError() {
        val sdk = host.start()
        Robolectric.buildActivity(Activity::class.java).setup()
        var launched: ReviewInfo? = null
        val fake = FakeReviewManager(host.app)
        // Every ReviewManager call goes to the fake except launchReviewFlow, which also records
        // the ReviewInfo it got, so the test can wait until requestReview actually reached the
        // launch.
        sdk.inAppReview.manager = object : ReviewManager by fake {
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> = fake.launchReviewFlow(activity, info).also { launched = info }
        }
        SayKit.requestReview()
        waitFor { launched != null }

        val error = IllegalStateException("no Play Store")
        sdk.inAppReview.manager = object : ReviewManager by fake {
            override fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forException(error)
        }
        // requestReviewInfo runs in the SDK's own scope; assertSame requires the coroutine to fail
        // with the exact exception the Task failed with, not a wrapper around it.
        val request = sdk.scope.async { sdk.inAppReview.requestReviewInfo() }
        waitFor { request.isCompleted }
        assertSame(error, request.getCompletionExceptionOrNull())
    }
}
