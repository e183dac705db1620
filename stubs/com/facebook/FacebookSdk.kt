// Stand-in for the Facebook SDK core (not rebuilt).
package com.facebook

import android.content.Context

object FacebookSdk {
    @Volatile private var initialized = false

    @JvmStatic fun sdkInitialize(context: Context) { initialized = true }
    @JvmStatic fun isInitialized() = initialized
}
