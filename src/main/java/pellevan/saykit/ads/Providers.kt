package pellevan.saykit.ads

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import pellevan.saykit.SayKitLanguage
import pellevan.shared.common.AppInfo

/**
 * The device id sent with events and sessions: made once per install and kept in the SDK's preferences.
 */
class DeviceIdProviderImpl(preferences: SharedPreferences) : DeviceIdProvider {
    @JvmField
    val id: String = preferences.getString("device_id", null) ?: UUID.randomUUID().toString()

    init {
        preferences.edit().putString("device_id", id).apply()
    }

    fun getDeviceId(): String = id
}

/**
 * The device's name (manufacturer and model) and OS version.
 */
class DeviceInfoProviderImpl : DeviceInfoProvider, DeviceInfo {
    @JvmField val name: String = "${Build.MANUFACTURER} ${Build.MODEL}"
    @JvmField val os: String = "Android ${Build.VERSION.RELEASE}"

    fun getDeviceName(): String = name

    fun getDeviceOs(): String = os
}

/**
 * The advertising id the analytics state holds, or "" when there is none.
 */
class IdfaProviderImpl(private val state: StoredAnalyticsState) : IdfaProvider {
    val advertisingId: String?
        get() = state.getAdvertisingId()

    fun getIdfa(): String = advertisingId ?: ""
}

/**
 * The experiment device id (edid), null until it is known.
 */
class EdidProviderImpl(private val state: StoredAnalyticsState) : EdidProvider {
    val edid: String?
        get() = state.getExperimentDeviceId()
}

/**
 * The SDK version from the app's SayKit metadata.
 */
class SdkVersionProviderImpl(@JvmField val version: Int) : SdkVersionProvider, SaykitInfoProvider {
    val sdkVersion: Int
        get() = version
}

/**
 * The game's player id, sent with events once known.
 */
class PlayerIdHolderImpl : PlayerIdHolder {
    @Volatile
    var playerId: String? = null
}

/**
 * Local overrides: an analytics segment of 0 or more replaces the remote one; -1 means unset.
 */
class OverrideConfigImpl : OverrideConfig {
    class Values {
        @Volatile
        var overrideAnalyticSegment: Int = -1
    }

    @JvmField val config = Values()
}

/**
 * Whether this launch is the app's first start.
 */
class UserState(@JvmField val firstStart: Boolean) : UserStateSource, FirstStartProvider

/**
 * The game's language at this start.
 */
class LanguageInfo(@JvmField val language: SayKitLanguage) : LanguageProvider

/**
 * The install referrer that came with the install's attribution data, if any.
 */
class ReferrerInfo(@JvmField val installReferrer: String?) : ReferrerProvider

/**
 * The device's memory, read through the platform's system information.
 */
class MemoryInfoProvider(context: Context) : ProcessInfo {
    class Ram(val total: Long)

    class SystemInfo(private val context: Context) {
        fun calculateRam(): Ram {
            val info = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
            return Ram(info.totalMem)
        }
    }

    class Platform(private val context: Context) {
        fun getSystemInfo() = SystemInfo(context)
    }

    @JvmField val platform = Platform(context)
}

/**
 * Whether the device has a network that reaches the internet.
 */
class NetworkInfo(private val context: Context) : NetworkService {
    fun hasInternet(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

/**
 * The folder the SDK stores its files in, such as the cached remote config.
 */
class SdkStorage(val directory: File)

/**
 * Writes the SDK's files (the cached config) whole.
 */
class FileStorage : ConfigStore {
    fun write(file: File, data: String) {
        file.parentFile?.mkdirs()
        file.writeText(data)
    }
}

/**
 * Builds the remote-config request body: the session payload for protocol version 1 or 2.
 */
class RequestFactory(private val builder: SessionPayloadBuilder) {
    fun create(version: Int): String = builder.buildPayload(version)
}

/**
 * The hash of the config in use, sent so the backend can tell which config the app has.
 */
class ConfigVersionProvider {
    fun configVersion(): String? = RemoteConfigManager.config.runtime.hash.ifEmpty { null }
}

/**
 * The per-install vendor id: the analytics state's install id.
 */
class VendorIdProvider(private val state: StoredAnalyticsState) {
    val vendorId: String?
        get() = state.getInstallId().ifEmpty { null }
}

/**
 * When the app was first installed, on the wall clock.
 */
class InstallTimeProvider(private val context: Context) {
    fun installTime(): Duration = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.milliseconds
}

/**
 * The app version that version updates are tracked by.
 */
class VersionProvider(private val appInfo: AppInfo) {
    val version: String
        get() = appInfo.version.name
}
