// Stand-in for the AppLovin MAX mediation types (not rebuilt), and StubAdNetwork, where every ad loads.
package com.applovin.mediation

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.mediation.MaxNetworkResponseInfo.AdLoadState
import com.applovin.sdk.AppLovinSdkUtils.Size
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

interface MaxAd {
    val revenue: Double
    val adUnitId: String
    val networkPlacement: String
    val creativeId: String?
    val networkName: String?
    val waterfall: MaxAdWaterfallInfo?
    val format: MaxAdFormat
    val requestLatencyMillis: Long
    val placement: String?
}

class MaxAdFormat private constructor(val label: String, val size: Size) {
    override fun toString() = label

    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER", Size(320, 50))
        @JvmField val LEADER = MaxAdFormat("LEADER", Size(728, 90))
        @JvmField val NATIVE = MaxAdFormat("NATIVE", Size(320, 50))
        // Full-screen formats have no size of their own.
        @JvmField val INTERSTITIAL = MaxAdFormat("INTERSTITIAL", Size(0, 0))
        @JvmField val REWARDED = MaxAdFormat("REWARDED", Size(0, 0))
    }
}

interface MaxError {
    val code: Int
    val message: String
    val adLoadFailureInfo: String?
}

class MaxErrorImpl(override val code: Int, override val message: String, override val adLoadFailureInfo: String? = null) : MaxError

class MaxAdWaterfallInfo(val networkResponses: List<MaxNetworkResponseInfo>, val latencyMillis: Long)

class MaxNetworkResponseInfo(
    val adLoadState: AdLoadState,
    val isBidding: Boolean,
    val latencyMillis: Long,
    val credentials: Bundle,
    val mediatedNetwork: MaxMediatedNetworkInfo?,
    val error: MaxError?,
) {
    enum class AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }
}

class MaxMediatedNetworkInfo(val name: String)

class MaxReward(val label: String, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}

/** Ads fill at once on the main looper; a test may set revenue per ad unit id, or ids that answer no fill. */
object StubAdNetwork {
    const val NETWORK_NAME = "StubNetwork"
    val revenue: MutableMap<String, Double> = ConcurrentHashMap()
    val noFill: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val creatives = AtomicInteger()

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Unlike MAX, which mediates across networks over the internet, this load fills every id not
     * in noFill, with a fixed two-entry waterfall and a revenue of 0.001 unless one is set in
     * revenue.
     */
    internal fun load(adUnitId: String, format: MaxAdFormat, onLoaded: (MaxAd) -> Unit, onFailed: (MaxError) -> Unit) {
        val start = SystemClock.elapsedRealtime()
        post {
            if (adUnitId in noFill) {
                onFailed(MaxErrorImpl(204, "No fill"))
                return@post
            }
            val latency = SystemClock.elapsedRealtime() - start
            val network = MaxMediatedNetworkInfo(NETWORK_NAME)
            val responses = listOf(
                MaxNetworkResponseInfo(AdLoadState.AD_LOADED, false, latency, Bundle(), network, null),
                MaxNetworkResponseInfo(AdLoadState.FAILED_TO_LOAD, false, 0, Bundle(), network, MaxErrorImpl(204, "No fill")),
            )
            val creativeId = "creative-${creatives.incrementAndGet()}"
            onLoaded(StubAd(revenue[adUnitId] ?: 0.001, adUnitId, creativeId, MaxAdWaterfallInfo(responses, latency), format, latency))
        }
    }
}

internal data class StubAd(
    override val revenue: Double, override val adUnitId: String, override val creativeId: String?,
    override val waterfall: MaxAdWaterfallInfo?, override val format: MaxAdFormat,
    override val requestLatencyMillis: Long, override val placement: String? = null,
) : MaxAd {
    /**
     * Gives the ad unit id, where MAX gives the placement id of the mediated network.
     */
    override val networkPlacement get() = adUnitId
    override val networkName get() = StubAdNetwork.NETWORK_NAME
}
