package pellevan.saykit.ads

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

/**
 * The Facebook SDK's shared state: the context it is initialised with, and whether it is.
 */
class FacebookSdkState(@JvmField val contextSource: ContextProvider) {
    @JvmField val initialized = MutableStateFlow(false)
}

/**
 * The music stream's volume and mute state.
 */
class AudioSettings(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val isMute: Boolean
        get() = audio.isStreamMute(AudioManager.STREAM_MUSIC)

    val volume: Int
        get() = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
}

/**
 * Volume changes of the device, as the system broadcasts them.
 */
class VolumeMonitor(private val context: Context) {
    val changes: Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                trySend(Unit)
            }
        }
        context.registerReceiver(receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
        awaitClose { context.unregisterReceiver(receiver) }
    }
}

/**
 * The power manager whose power-save mode PowerSaveReceiver reports, and the mode last reported.
 */
class PowerSaveOwner(context: Context) {
    @JvmField val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val powerSaveMode = MutableStateFlow(powerManager.isPowerSaveMode)
}

/**
 * Opens a link in an app that can take it; false when there is none.
 */
class BrowserLauncherImpl(private val context: Context) : BrowserLauncher {
    fun openUrl(url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (ex: ActivityNotFoundException) {
        false
    }
}

/**
 * Opens a web link on the main thread.
 */
class UrlOpenerImpl(private val browser: BrowserLauncherImpl) : UrlOpener {
    suspend fun open(url: String) {
        withContext(MainDispatcher) { browser.openUrl(url) }
    }
}

/**
 * The store page of the app: the market link first, the https link as fallback.
 */
class StoreLinks(@JvmField val marketUrl: String, @JvmField val webUrl: String)

/**
 * Opens store links with the container's browser launcher and URL opener.
 */
class StoreLinkHandler(@JvmField val components: SayKitContainer)
