// Stand-in for the AppLovin MAX SDK core (not rebuilt).
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale

class AppLovinSdk private constructor(val sdkKey: String, val settings: AppLovinSdkSettings) {
    var mediationProvider: String? = null
    var userIdentifier: String? = null
    @Volatile var isInitialized = false
        private set
    var mediationDebuggerShown = false
        private set

    fun initializeSdk(listener: SdkInitializationListener) {
        // Unlike MAX, which asks its servers, init finishes on the next main-looper turn and
        // reports the device locale's country.
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener.onSdkInitialized(AppLovinSdkConfiguration(Locale.getDefault().country))
        }
    }

    /**
     * Opens no screen; only records the call.
     */
    fun showMediationDebugger() { mediationDebuggerShown = true }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "13.0.0-stub"
        private val instances = HashMap<String, AppLovinSdk>()

        @JvmStatic
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context): AppLovinSdk =
            synchronized(instances) { instances.getOrPut(sdkKey) { AppLovinSdk(sdkKey, settings) } }
    }
}

class AppLovinSdkSettings(context: Context) {
    val extraParameters: MutableMap<String, String?> = LinkedHashMap()
    var isCreativeDebuggerEnabled = false
    var verboseLogging = false
        private set

    fun setExtraParameter(key: String, value: String?) { extraParameters[key] = value }
    fun setVerboseLogging(enabled: Boolean) { verboseLogging = enabled }
}

class AppLovinSdkConfiguration(val countryCode: String)

object AppLovinSdkUtils {
    @JvmStatic
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

    /** A size in dp. */
    class Size(val width: Int, val height: Int)
}
