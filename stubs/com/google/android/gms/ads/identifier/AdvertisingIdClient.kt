// Stand-in for the Play services advertising id client (not rebuilt): the zeroed id of limited ad tracking.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context) = Info("00000000-0000-0000-0000-000000000000", true)

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
