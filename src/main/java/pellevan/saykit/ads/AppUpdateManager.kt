package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableSharedFlow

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
