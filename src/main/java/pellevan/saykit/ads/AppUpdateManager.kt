@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.ads

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The update popup's clicks: each one is handled by AppUpdateClickCollector (event, then the store page).
 */
class AppUpdateManager(@JvmField val components: SayKitContainer) {
    private val clicks = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    fun onUpdateClick() {
        clicks.tryEmit(Unit)
    }

    suspend fun collectClicks() {
        clicks.collect(AppUpdateClickCollector(this))
    }
}

/**
 * In-app review through the Play review library: the request's ReviewInfo reaches the waiting coroutine through
 * ReviewInfoCallback, its failure through TaskFailureListener; then the review flow is launched over the current
 * activity. [manager] is the library's ReviewManager (its FakeReviewManager stands in for the Play Store in tests).
 */
class InAppReview(private val components: SayKitContainer) {
    @JvmField var manager: ReviewManager = ReviewManagerFactory.create(components.context)

    suspend fun requestReviewInfo(): ReviewInfo = suspendCancellableCoroutine { continuation ->
        val callback = ReviewInfoCallback(continuation as CancellableContinuationImpl<*>)
        manager.requestReviewFlow()
            .addOnSuccessListener { callback.invoke(it) }
            .addOnFailureListener(TaskFailureListener(continuation))
    }

    suspend fun launchReview() {
        val info = requestReviewInfo()
        val activity = components.activityProvider.awaitActivity()
        withContext(MainDispatcher) { manager.launchReviewFlow(activity, info) }
        components.logger().log("[InAppReview][launch] review flow launched")
    }
}
