// Stand-in for the AppLovin MAX interstitial, rewarded and banner ads (not rebuilt); they load via StubAdNetwork.
package com.applovin.mediation.ads

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StubAd
import com.applovin.mediation.StubAdNetwork
import com.applovin.sdk.AppLovinSdk

/** A show answers display, revenue (reward) and hide on the main looper, and uses up the ad. */
class MaxInterstitialAd internal constructor(private val adUnitId: String, private val format: MaxAdFormat) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    @Volatile private var loadedAd: MaxAd? = null
    internal var reward: (MaxAd) -> Unit = {}
    val extraParameters: MutableMap<String, String?> = LinkedHashMap()
    val isReady get() = loadedAd != null

    constructor(adUnitId: String, sdk: AppLovinSdk, context: Context) : this(adUnitId, MaxAdFormat.INTERSTITIAL)

    fun setListener(listener: MaxAdListener) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }
    fun setExtraParameter(key: String, value: String?) { extraParameters[key] = value }

    fun loadAd() {
        StubAdNetwork.load(adUnitId, format, { ad ->
            loadedAd = ad
            listener?.onAdLoaded(ad)
        }, { error -> listener?.onAdLoadFailed(adUnitId, error) })
    }

    /**
     * Nothing is shown on screen: display, revenue, any reward and hide run back to back on one
     * main-looper turn, while MAX sends the hide only once the user closes the ad.
     */
    fun showAd(placement: String?) {
        val ad = (loadedAd as? StubAd)?.copy(placement = placement) ?: return
        loadedAd = null
        StubAdNetwork.post {
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            reward(ad)
            listener?.onAdHidden(ad)
        }
    }
}

class MaxRewardedAd private constructor(adUnitId: String) {
    private val ad = MaxInterstitialAd(adUnitId, MaxAdFormat.REWARDED)
    val extraParameters get() = ad.extraParameters
    val isReady get() = ad.isReady

    fun setListener(listener: MaxRewardedAdListener) {
        ad.setListener(listener)
        // The reward is fixed at 1 "coins" here, while MAX takes the label and amount from the ad
        // unit's settings.
        ad.reward = { listener.onUserRewarded(it, MaxReward("coins", 1)) }
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) { ad.setRevenueListener(listener) }
    fun setExtraParameter(key: String, value: String?) { ad.setExtraParameter(key, value) }
    fun loadAd() { ad.loadAd() }
    fun showAd(placement: String?) { ad.showAd(placement) }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, sdk: AppLovinSdk, context: Context): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }
    }
}

/** A solid green banner; revenue is paid once per load, when the loaded view is attached to a window. */
class MaxAdView(private val adUnitId: String, private val adFormat: MaxAdFormat, sdk: AppLovinSdk, context: Context) :
    FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null
    private var unpaidAd: MaxAd? = null
    val extraParameters: MutableMap<String, String?> = LinkedHashMap()
    val localExtraParameters: MutableMap<String, Any?> = LinkedHashMap()
    var isAutoRefreshEnabled = true
        private set
    var isDestroyed = false
        private set

    init {
        setBackgroundColor(0xFF2E7D32.toInt())
    }

    fun setExtraParameter(key: String, value: String?) { extraParameters[key] = value }
    fun setLocalExtraParameter(key: String, value: Any?) { localExtraParameters[key] = value }
    fun setListener(listener: MaxAdViewAdListener) { this.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }
    /**
     * Auto refresh is only a flag here: MAX reloads a banner on a timer while it is on, but this
     * stub never reloads by itself.
     */
    fun stopAutoRefresh() { isAutoRefreshEnabled = false }
    fun startAutoRefresh() { isAutoRefreshEnabled = true }
    fun destroy() { isDestroyed = true }

    fun loadAd() {
        StubAdNetwork.load(adUnitId, adFormat, { ad ->
            if (isDestroyed) return@load
            loadedAd = ad
            unpaidAd = ad
            listener?.onAdLoaded(ad)
            if (isAttachedToWindow) payRevenue()
        }, { error -> if (!isDestroyed) listener?.onAdLoadFailed(adUnitId, error) })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        payRevenue()
    }

    override fun performClick(): Boolean {
        loadedAd?.takeUnless { isDestroyed }?.let { listener?.onAdClicked(it) }
        return super.performClick()
    }

    private fun payRevenue() {
        val ad = unpaidAd?.takeUnless { isDestroyed } ?: return
        unpaidAd = null
        revenueListener?.onAdRevenuePaid(ad)
    }
}
