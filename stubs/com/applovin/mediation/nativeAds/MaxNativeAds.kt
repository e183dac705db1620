// Stand-in for the AppLovin MAX native ads (not rebuilt): the loader answers with a solid blue view.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.StubAdNetwork
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.ConcurrentHashMap

class MaxNativeAdView(context: Context) : FrameLayout(context) {
    internal var onAttached: () -> Unit = {}
    internal var onClicked: () -> Unit = {}

    init {
        setBackgroundColor(0xFF1565C0.toInt())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttached()
    }

    override fun performClick(): Boolean {
        onClicked()
        return super.performClick()
    }
}

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdLoader(private val adUnitId: String, sdk: AppLovinSdk, private val context: Context) {
    private val liveAds = ConcurrentHashMap.newKeySet<MaxAd>()
    private var listener: MaxNativeAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    val extraParameters: MutableMap<String, String?> = LinkedHashMap()
    val localExtraParameters: MutableMap<String, Any?> = LinkedHashMap()
    @Volatile private var isDestroyed = false

    fun setNativeAdListener(listener: MaxNativeAdListener) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }
    fun setExtraParameter(key: String, value: String?) { extraParameters[key] = value }
    fun setLocalExtraParameter(key: String, value: Any?) { localExtraParameters[key] = value }

    fun loadAd() {
        if (isDestroyed) return
        StubAdNetwork.load(adUnitId, MaxAdFormat.NATIVE, { ad ->
            if (!isDestroyed) {
                liveAds.add(ad)
                // Each load gets a new plain blue view, with none of the ad's title, media or
                // other assets rendered into it as MAX templates do.
                val view = MaxNativeAdView(context)
                var revenuePending = true
                view.onAttached = {
                    if (revenuePending && ad in liveAds) revenueListener?.onAdRevenuePaid(ad)
                    revenuePending = false
                }
                view.onClicked = { if (ad in liveAds) listener?.onNativeAdClicked(ad) }
                listener?.onNativeAdLoaded(view, ad)
            }
        }, { error -> if (!isDestroyed) listener?.onNativeAdLoadFailed(adUnitId, error) })
    }

    fun destroy(ad: MaxAd) { liveAds.remove(ad) }

    fun destroy() {
        isDestroyed = true
        liveAds.clear()
    }
}
