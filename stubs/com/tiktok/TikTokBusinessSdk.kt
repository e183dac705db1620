// Stand-in for the TikTok Business SDK (not rebuilt).
package com.tiktok

import android.content.Context
import com.tiktok.appevents.base.EventName
import java.util.concurrent.CopyOnWriteArrayList

class TikTokBusinessSdk private constructor() {
    class TTConfig(context: Context) {
        var appId: String? = null
            private set
        var ttAppId: String? = null
            private set
        var autoIapTrack = false
            private set
        var debugMode = false
            private set
        var logLevel = LogLevel.NONE
            private set

        fun setAppId(id: String) = apply { appId = id }
        fun setTTAppId(id: String) = apply { ttAppId = id }
        fun enableAutoIapTrack() = apply { autoIapTrack = true }
        fun openDebugMode() = apply { debugMode = true }
        fun setLogLevel(level: LogLevel) = apply { logLevel = level }
    }

    enum class LogLevel { NONE, INFO, WARN, DEBUG }

    companion object {
        @Volatile private var initialized = false
        @JvmStatic var config: TTConfig? = null
            private set
        @Volatile @JvmStatic var isStarted = false
            private set
        /**
         * Tracked events stay in this list; none are sent to TikTok.
         */
        @JvmStatic val events: MutableList<EventName> = CopyOnWriteArrayList()

        @JvmStatic fun initializeSdk(config: TTConfig) {
            this.config = config
            initialized = true
        }

        @JvmStatic fun startTrack() { isStarted = true }
        @JvmStatic fun isInitialized() = initialized
        @JvmStatic fun trackTTEvent(event: EventName) { events.add(event) }
    }
}
