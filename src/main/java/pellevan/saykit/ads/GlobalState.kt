package pellevan.saykit.ads

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import pellevan.saykit.SayKitLanguage

/**
 * Process-wide player state that several parts read. Writers hold the lock on GlobalState.INSTANCE and signal changes.
 */
object GlobalState {
    @JvmField var installId: String = ""
    @JvmField var limitAdTracking: Boolean = false
    @JvmField var language: SayKitLanguage = SayKitLanguage.fromDevice()
    @JvmField var sessionId: String = ""
    @JvmField var testMode: Boolean = false
    @JvmField var privacyRestricted: Boolean = false
    @JvmField var optedIn: Boolean = false

    @JvmField
    val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun getOptedIn(): Boolean = synchronized(this) { optedIn }
}
