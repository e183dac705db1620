// Stand-in for the Amazon Publisher Services (APS) SDK (not rebuilt).
package com.amazon.device.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object AdRegistration {
    @Volatile var appKey: String? = null
        private set
    var adNetworkInfo: DTBAdNetworkInfo? = null
        private set
    var mraidVersions: List<String> = emptyList()
        private set
    var mraidPolicy: MRAIDPolicy? = null
        private set

    @JvmStatic
    fun getInstance(appKey: String, context: Context): AdRegistration = apply { this.appKey = appKey }

    @JvmStatic fun setAdNetworkInfo(info: DTBAdNetworkInfo) { adNetworkInfo = info }
    @JvmStatic fun setMRAIDSupportedVersions(versions: Array<String>) { mraidVersions = versions.toList() }
    @JvmStatic fun setMRAIDPolicy(policy: MRAIDPolicy) { mraidPolicy = policy }
    @JvmStatic fun isInitialized() = appKey != null
}

enum class DTBAdNetwork { MAX }

class DTBAdNetworkInfo(val network: DTBAdNetwork)

enum class MRAIDPolicy { AUTO_DETECT, DFP, MOPUB, CUSTOM, NONE }

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class DTBAdResponse(val slotUUID: String, val bidInfo: String)

class AdError(val code: Int, val message: String)

interface DTBAdCallback {
    fun onSuccess(response: DTBAdResponse)
    fun onFailure(error: AdError)
}

class DTBAdRequest {
    private var sizes = emptyList<DTBAdSize>()

    fun setSizes(vararg sizes: DTBAdSize) { this.sizes = sizes.toList() }

    /**
     * Unlike the APS SDK, which asks its servers for bids, this stub makes no request and answers
     * on the main looper with success for the first size it was given.
     */
    fun loadAd(callback: DTBAdCallback) {
        Handler(Looper.getMainLooper()).post {
            val size = sizes.firstOrNull()
            when {
                AdRegistration.appKey == null -> callback.onFailure(AdError(1, "No app key registered"))
                size == null -> callback.onFailure(AdError(2, "No ad size set"))
                else -> callback.onSuccess(DTBAdResponse(size.slotUUID, "${size.width}x${size.height}:${size.slotUUID}"))
            }
        }
    }
}
