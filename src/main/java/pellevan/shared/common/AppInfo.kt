package pellevan.shared.common

import android.content.Context
import android.os.Build

/**
 * The host app's package name and version, read from its package info once.
 */
class AppInfo(context: Context) {
    class Version(val name: String, val code: Long)

    val packageName: String = context.packageName

    val version: Version = context.packageManager.getPackageInfo(packageName, 0).let {
        Version(it.versionName ?: "", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong())
    }
}
