package pellevan.saykit.ads

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The coroutine contexts the SDK runs on: io for network and files, main for the UI and the ad SDKs.
 */
class CoroutineContexts {
    fun io(): CoroutineContext = Dispatchers.IO

    fun main(): CoroutineContext = MainDispatcher
}

/**
 * Runs coroutines on Android's main looper.
 */
object MainDispatcher : CoroutineDispatcher() {
    private val handler = Handler(Looper.getMainLooper())

    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
