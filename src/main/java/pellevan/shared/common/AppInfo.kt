package pellevan.shared.common

import android.app.Application
import android.os.Build

/**
 * The host app's own name and version, read from the package manager of the application that
 * initSharedModule handed over.
 */
class AppInfo(application: Application) {
    class Version(val name: String, val code: Int)

    val packageName: String = application.packageName
    val version: Version = application.packageManager.getPackageInfo(packageName, 0).let { info ->
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        Version(info.versionName ?: "", code)
    }
}

/** Wall-clock time in milliseconds. */
class CurrentDateTime {
    val value: Long get() = System.currentTimeMillis()
}
