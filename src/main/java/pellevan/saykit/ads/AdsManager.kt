/*
 * Coordinates fullscreen and banner ads on top of AppLovin MAX mediation. Once mediation is up,
 * notifyMediationInitialized creates the interstitial and rewarded ads, wires their listeners and
 * starts loading. The listeners reload after each close or failure and pass results to the game's
 * callbacks on the main dispatcher. Availability combines the enabled flag, premium status, the
 * place's config status and a per-group interval measured from AdTimeTracker. AdsFacade holds at
 * most one BannerManager, and LiveUpdatesManager posts impression reports when the config turns
 * live updates on.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdkUtils
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitAdShownCallback
import pellevan.saykit.SayKitBannerDisplayedCallback
import pellevan.saykit.SayKitBannerRevenuePaidCallback
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitInterstitialDisplayedCallback
import pellevan.saykit.SayKitInterstitialRevenuePaidCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.SayKitRewardedDisplayedCallback
import pellevan.saykit.SayKitRewardedRevenuePaidCallback
import pellevan.shared.util.orEmpty

/**
 * Set to Interstitial or Rewarded by the show calls and back to None by the display-failure
 * handlers.
 */
enum class ShowingAdType { Interstitial, Rewarded, None }

/**
 * value is the string carried in banner click events, displayed reports and live
 * next_show_time_reset messages.
 */
enum class AdType(val value: String) {
    Rewarded("rewarded"),
    BannerBase("banner_base"),
    BannerBidding("banner_bidding"),
    NativeBase("native_base"),
    NativeBidding("native_bidding"),
}

typealias AdBannerType = AdType

enum class PopupType {
    Disabled, Default, Custom;

    companion object {
        /**
         * Maps the config integer: 1 gives Default, 2 gives Custom, and any other value, including
         * 0 and negatives, gives Disabled.
         */
        fun create(showPopup: Int): PopupType = when (showPopup) {
            1 -> Default
            2 -> Custom
            else -> Disabled
        }
    }
}

/**
 * Which rewarded path rewardedState picks: the first unit plain, the first unit with its request
 * counted, or the second unit.
 */
sealed interface ActiveAdState
object PrimaryAdState : ActiveAdState
object SecondaryAdState : ActiveAdState
object CountedAdState : ActiveAdState

/** Ad places and groups of the current remote config. */
class AdsConfig {
    /**
     * Both lookups read the config current at call time and return the first entry with that name,
     * so a later duplicate is not reached; they return null when no entry matches.
     */
    fun findAdsPlace(name: String): AdsPlace? = RemoteConfigStore.config.ads_places.firstOrNull { it.name == name }
    fun findAdsGroup(name: String): AdsGroup? = RemoteConfigStore.config.ads_groups.firstOrNull { it.name == name }
}

class AdDispatchers {
    val main: CoroutineContext get() = Dispatchers.Main
}

/** When the interstitial interval started: at the last interstitial or rewarded close, never before that. */
class AdTimeTracker {
    /**
     * Starts at negative infinity, so before any update the elapsed time is infinite and every
     * interval check in isInterstitialAvailable passes.
     */
    val interstitialTimerStartedAt = MutableStateFlow(-Duration.INFINITE)

    fun updateInterstitialTimeStamp(source: String) {
        ServiceLocator.logger.value.log("[AdTimeTracker][updateInterstitialTimeStamp] source=$source")
        // Stores the current value of ServiceLocator's currentDuration as the new start;
        // isInterstitialAvailable subtracts it from the current value to get the elapsed time.
        interstitialTimerStartedAt.value = ServiceLocator.currentDuration.value.value
    }
}

/**
 * Process-wide ad state and entry points. Its fields are written from ad listeners, the logic
 * scope and the main scope, and only showingAdType, showingPlacement and rewardedEarned are marked
 * volatile.
 */
object AdsManager {
    /**
     * Stays false until notifyMediationInitialized has created the ads; until then every
     * availability check fails and BannerManager waits on it.
     */
    val isEnabled = MutableStateFlow(false)
    @Volatile
    var showingAdType = ShowingAdType.None
    @Volatile
    var showingPlacement = ""
    var rewardedRequestCount = 0
    var lastRewardedShowTime = 0
    var rewardedTag: String? = null
    /**
     * Each of these two callbacks is held from a show call until the close is reported, then
     * cleared by sendRewardedResult or sendInterstitialClosed, so a later report for the same show
     * finds no callback.
     */
    var rewardedClosedCallback: SayKitRewardedClosedCallback? = null
    var interstitialClosedCallback: SayKitInterstitialClosedCallback? = null
    var rewardedPlace = ""
    val rewardedPlacement: String get() = rewardedPlace
    @Volatile
    var rewardedEarned = false
    val rewardedResult: Boolean get() = rewardedEarned
    var rewardedAttempt = 0
    val rewardedPresenter get() = RewardedPresenter
    const val disabledStatus = "disabled"

    var interstitialDisplayedCallback: SayKitInterstitialDisplayedCallback? = null
    var interstitialRevenuePaidCallback: SayKitInterstitialRevenuePaidCallback? = null
    var rewardedDisplayedCallback: SayKitRewardedDisplayedCallback? = null
    var rewardedRevenuePaidCallback: SayKitRewardedRevenuePaidCallback? = null
    var bannerDisplayedCallback: SayKitBannerDisplayedCallback? = null
    var bannerRevenuePaidCallback: SayKitBannerRevenuePaidCallback? = null
    var adShownCallback: SayKitAdShownCallback? = null

    var lastInterstitialTimeStamp = 0
    var lastNotifyTimeStamp = 0
    var currentAdEventAdUnits: List<String>? = null
    var rewardedClickDuration = 0
    var rewardedShowTimeStamp = 0
    var onShowRewarded = false
    val dispatchers = AdDispatchers()
    private val timeTracker = AdTimeTracker()

    /**
     * Filled in unit order by notifyMediationInitialized; index 0 is the only unit the
     * interstitial check and show use.
     */
    internal val interstitialAds = mutableListOf<MaxInterstitialAd>()
    /**
     * Indexes 0 and 1 are the primary and secondary units that rewardedState and presentRewarded
     * choose between.
     */
    internal val rewardedAds = mutableListOf<MaxRewardedAd>()

    /**
     * The cast throws ClassCastException if the registered storage is of another type.
     */
    val localStorage get() = ServiceLocator.storage.value as LocalStorageImpl
    val eventSender get() = ServiceLocator.eventSender.value
    fun eventSender() = eventSender
    val liveUpdatesManager get() = ServiceLocator.liveUpdatesManager.value
    val logger get() = ServiceLocator.logger.value
    /**
     * A getter, so each launch uses whatever scope ServiceLocator holds at that moment.
     */
    private val scope get() = ServiceLocator.coroutineScope.value

    fun currentTimeSeconds() = TimeUtils.currentSeconds()
    fun adTimeTracker() = timeTracker
    fun interstitialTimerStartedAt() = timeTracker.interstitialTimerStartedAt

    // --- Mediation ---

    /** Creates one interstitial and one rewarded ad per unit id, starts loading them and turns ads on. */
    suspend fun notifyMediationInitialized() {
        // Without an SDK instance nothing is created and isEnabled stays false.
        val sdk = MaxSdkManager.appLovinSdk() ?: return
        val context = ServiceLocator.context.value
        for (unitId in MaxSdkManager.interstitialUnits()) {
            val ad = MaxInterstitialAd(unitId, sdk, context)
            ad.setListener(interstitialListener(ad))
            ad.setRevenueListener { paid -> interstitialRevenuePaidCallback?.onInterstitialRevenuePaid(MaxSdkManager.revenuePaidJson(paid)) }
            interstitialAds += ad
            // The first load starts without delay; only reloads after a failure pass a retryDelay.
            load("inter", null, ad::setExtraParameter, ad::loadAd)
        }
        for (unitId in MaxSdkManager.rewardedUnits()) {
            val ad = MaxRewardedAd.getInstance(unitId, sdk, context)
            ad.setListener(rewardedListener(ad))
            ad.setRevenueListener { paid -> rewardedRevenuePaidCallback?.onRewardedRevenuePaid(MaxSdkManager.revenuePaidJson(paid)) }
            rewardedAds += ad
            load("rewarded", null, ad::setExtraParameter, ad::loadAd)
        }
        // Set only after both loops finish, so availability checks never see half-filled lists.
        isEnabled.value = true
        logger.log("[AdsManager][notifyMediationInitialized] interstitials=${interstitialAds.size}, rewarded=${rewardedAds.size}")
    }

    fun notifyMediationAdapters() =
        eventSender.sendEvent("sk_mediation_adapters", extra1 = RemoteConfigStore.config.ads_settings.disabled_networks)

    fun notifyMediationConfiguration() = eventSender.sendEvent(
        "sk_mediation_configuration",
        param1 = MaxSdkManager.interstitialUnits().size,
        param2 = MaxSdkManager.rewardedUnits().size,
        extra1 = ServiceLocator.countryCodeProvider.value.countryCode,
    )

    /** Loads an ad on the logic scope after the delay, with the tracking params as an extra parameter. */
    private fun load(format: String, delaySeconds: Float?, setExtraParameter: (String, String?) -> Unit, loadAd: () -> Unit) {
        // Runs on the ServiceLocator scope. The delay is in seconds, so 2.0f waits 2 s before the
        // parameter is set and the load starts.
        scope.launch {
            if (delaySeconds != null) delay(delaySeconds.toDouble().seconds)
            // The tracking params are built after the delay, so they reflect state at load time
            // rather than at request time.
            setExtraParameter("tracking_params", TrackingParamsBuilder(ServiceLocator.registry).buildParams(format, delaySeconds, null))
            loadAd()
        }
    }

    /** Fullscreen waterfalls are reported for check mode 1 (all) and the mode of their kind. */
    private fun reportWaterfall(eventName: String, ad: MaxAd, mode: Int) {
        val waterfallCheck = RemoteConfigStore.config.runtime.waterfall_check
        // For example, check mode 1 reports every fullscreen waterfall, mode 2 reports only
        // interstitials and mode 3 only rewarded; any other value reports none.
        if (waterfallCheck == 1 || waterfallCheck == mode) MaxSdkManager.reportWaterfall(eventName, ad)
    }

    /**
     * Exponential backoff in seconds, with the attempt clamped to 1..4: attempt 1 gives 2 s,
     * attempt 3 gives 8 s, and 4 or more gives 16 s; 0 or less is treated as 1.
     */
    private fun retryDelay(attempt: Int) = 2.0.pow(attempt.coerceIn(1, 4)).toFloat()

    private fun interstitialListener(fullscreenAd: MaxInterstitialAd) = object : MaxAdListener {
        // Failure count for this unit only, reset on a successful load so backoff restarts at 2 s;
        // the pre-increment makes the first failure wait 2 s.
        private var attempt = 0
        override fun onAdLoaded(ad: MaxAd) {
            attempt = 0
            logger.log("[AdsManager][interstitialLoaded] unit=${ad.adUnitId}")
        }
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
            load("inter", retryDelay(++attempt), fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        override fun onAdDisplayed(ad: MaxAd) {
            currentAdEventAdUnits = listOf(ad.adUnitId)
            reportWaterfall("sk_interstitial_waterfall", ad, 2)
            scope.launch { MaxSdkManager.notifyInterstitialDisplayed(ad) }
        }
        // Reports the close and at once starts loading the next ad on the same unit.
        override fun onAdHidden(ad: MaxAd) {
            scope.launch { MaxSdkManager.notifyInterstitialClosed(ad) }
            load("inter", null, fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        }
        override fun onAdClicked(ad: MaxAd) = eventSender.sendEvent("interstitial_click", extra1 = showingPlacement)
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            // Clears the showing state and still reports a close to the game, so a caller waiting
            // for the close callback is released after a failed show.
            showingAdType = ShowingAdType.None
            scope.launch { sendInterstitialClosed() }
            load("inter", null, fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        }
    }

    private fun rewardedListener(fullscreenAd: MaxRewardedAd) = object : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) = logger.log("[AdsManager][rewardedLoaded] unit=${ad.adUnitId}")
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
            load("rewarded", retryDelay(++rewardedAttempt), fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        override fun onAdDisplayed(ad: MaxAd) {
            // Display time in whole seconds. onAdClicked subtracts it, so an ad shown at 100 and
            // clicked at 107 gives rewardedClickDuration 7.
            rewardedShowTimeStamp = currentTimeSeconds().toInt()
            rewardedClickDuration = 0
            currentAdEventAdUnits = listOf(ad.adUnitId)
            reportWaterfall("sk_rewarded_waterfall", ad, 3)
            scope.launch { MaxSdkManager.notifyRewardedDisplayed(ad, null, null, null) }
        }
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) { rewardedEarned = true }
        override fun onAdHidden(ad: MaxAd) {
            scope.launch { MaxSdkManager.notifyRewardedClosed(ad, null, null) }
            load("rewarded", null, fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        }
        override fun onAdClicked(ad: MaxAd) { rewardedClickDuration = currentTimeSeconds().toInt() - rewardedShowTimeStamp }
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            showingAdType = ShowingAdType.None
            // A failed display reports earned = false to the game's rewarded callback.
            scope.launch { sendRewardedResult(false) }
            load("rewarded", null, fullscreenAd::setExtraParameter, fullscreenAd::loadAd)
        }
    }

    // --- Interstitial ---

    private fun placeName(place: String?, prefix: String): String {
        // Null gives prefix + "_null", a name that is empty after trimming gives prefix +
        // "_empty", and anything else gives the trimmed name; for example, " lvl " becomes "lvl".
        val trimmed = place?.trim() ?: return prefix + "_null"
        return trimmed.ifEmpty { prefix + "_empty" }
    }

    /** A place counts as disabled only while placements are enabled and its status says so. */
    fun isPlaceDisabled(place: String, rewarded: Boolean = true, countdown: Int = 0): Boolean {
        // When the config turns placements off, no place counts as disabled, whatever its status.
        if (!RemoteConfigStore.placementsEnabled) return false
        // A place missing from the config is not disabled, because its null status differs from
        // disabledStatus.
        val disabled = AdsFacade.config().findAdsPlace(place)?.status == disabledStatus
        if (disabled) logger.log("[AdsManager][isPlaceDisabled] place=$place, rewarded=$rewarded, countdown=$countdown")
        return disabled
    }

    /** Ads are on, the user is not premium, the place is enabled, an ad is ready and the group's interval has passed. */
    fun isInterstitialAvailable(place: String?, countdown: Int): Boolean {
        if (!isEnabled.value || localStorage.isPremium()) return false
        val placeName = placeName(place, "ad_interstitial")
        if (isPlaceDisabled(placeName, false, countdown)) return false
        // Only the first interstitial unit is checked, so its readiness alone decides this step.
        if (interstitialAds.firstOrNull()?.isReady != true) return false
        val config = AdsFacade.config()
        // A missing place or group gives an interval of 0, which leaves only the other checks in
        // force.
        val interval = config.findAdsPlace(placeName)?.let { config.findAdsGroup(it.group) }?.interval ?: 0
        // For example, with the timer started at 100 s and a group interval of 45, the check at
        // 130 s fails because 30 s < 45 s, and from 145 s it passes.
        return ServiceLocator.currentDuration.value.value - interstitialTimerStartedAt().value >= interval.seconds
    }

    fun showInterstitial(place: String?, countdown: Int, callback: SayKitInterstitialClosedCallback?): Boolean {
        val placeName = placeName(place, "ad_interstitial")
        if (!isInterstitialAvailable(place, countdown)) {
            // A lost show is tracked only when ads are on and the user is not premium, so only
            // refusals caused by the place, readiness or interval are counted.
            if (isEnabled.value && !localStorage.isPremium()) ServiceLocator.adInterstitialLostTracker.value.trackLost(placeName)
            return false
        }
        val ad = interstitialAds.first()
        interstitialClosedCallback = callback
        showingAdType = ShowingAdType.Interstitial
        showingPlacement = placeName
        // The show is launched on the main scope and true is returned before the ad appears; true
        // means a show was started, not that it succeeded.
        RewardedPresenter.coroutineScope().launch { ad.showAd(placeName) }
        return true
    }

    // --- Rewarded ---

    /** With two rewarded units: the first unit's ready ad (counted when the config asks), else the second's. */
    fun rewardedState(): ActiveAdState? {
        // Needs at least two rewarded units; with fewer it returns null even if the first one is
        // ready.
        if (rewardedAds.size < 2) return null
        return when {
            rewardedAds[0].isReady ->
                if (IntBool.isTrue(RemoteConfigStore.config.runtime.rewarded_count_requests)) CountedAdState else PrimaryAdState
            rewardedAds[1].isReady -> SecondaryAdState
            else -> null
        }
    }

    fun isRewardedReady(): Boolean = rewardedAds.firstOrNull()?.isReady == true

    fun presentRewarded(place: String, secondary: Boolean, callback: SayKitRewardedClosedCallback?): Boolean {
        val index = if (secondary) 1 else 0
        // Refuses when the chosen unit is absent or not ready; no state is changed before this
        // check passes.
        if (rewardedAds.getOrNull(index)?.isReady != true) return false
        trackRewardedEvent(place, "rewarded_tag", rewardedTag)
        rewardedClosedCallback = callback
        rewardedPlace = place
        // Reset here so that only an onUserRewarded during this show can set it.
        rewardedEarned = false
        showingAdType = ShowingAdType.Rewarded
        rewardedAttempt = 0
        RewardedPresenter.coroutineScope().launch { RewardedPresenter.show(place, index) }
        return true
    }

    fun trackRewardedEvent(place: String, event: String, tag: String?) = eventSender.sendEvent(event, extra1 = place, tag = tag)

    // --- Notifications to the game ---

    fun callBannerDisplayedCallback(json: String) = bannerDisplayedCallback?.onBannerDisplayed(json)
    fun callRewardedDisplayedCallback(json: String) = rewardedDisplayedCallback?.onRewardedDisplayed(json)
    fun callInterstitialDisplayedCallback(json: String) = interstitialDisplayedCallback?.onInterstitialDisplayed(json)

    /**
     * Runs on the main dispatcher and clears the callback after calling it, so a second result for
     * the same show reaches no one.
     */
    suspend fun sendRewardedResult(earned: Boolean) = withContext(dispatchers.main) {
        rewardedClosedCallback?.onRewardedClosed(earned)
        rewardedClosedCallback = null
    }

    suspend fun sendInterstitialClosed() = withContext(dispatchers.main) {
        interstitialClosedCallback?.onInterstitialClosed()
        interstitialClosedCallback = null
    }

    suspend fun notifyAdShown(adType: String, time: Long, networkName: String?, creativeId: String) = withContext(dispatchers.main) {
        adShownCallback?.onAdShown(adType, time, networkName.orEmpty, creativeId)
    }

    fun notifyBannerPremiumAdShown() = logger.log("[AdsManager][notifyBannerPremiumAdShown] placement=banner")

    /** Counts the ad impression that the tracking params carry. */
    fun notifyImpressions(placement: String) {
        // Adds one to the stored counter per call; the log shows the new total.
        localStorage.impressions += 1
        logger.log("[AdsManager][notifyImpressions] placement=$placement, impressions=${localStorage.impressions}")
    }

    /** Reports an ad impression to the live server while live updates are on. */
    fun nextShowTimeRemoveAds(kind: String, timestamp: Int, networkName: String?, revenue: Double, floor: Float?, floorIndex: Int?) {
        // Returns without building or sending anything when live updates are off in the config.
        val live = liveUpdatesManager.takeIf { it.isEnabled } ?: return
        val json = JsonObject().apply {
            addProperty("kind", kind)
            addProperty("time", timestamp)
            addProperty("network_name", networkName)
            addProperty("revenue", revenue)
            // Gson's addProperty stores a null floor or floor index as a JSON null.
            addProperty("floor", floor)
            addProperty("floor_index", floorIndex)
        }
        // Sent on the registry's scope, so the caller does not wait for the network.
        live.dependencies.scope.launch { live.send("ad_impression", json) }
    }
}

object RewardedPresenter {
    /**
     * SupervisorJob keeps one failed show from cancelling other coroutines in this scope;
     * Dispatchers.Main runs shows on the UI thread.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun coroutineScope(): CoroutineScope = mainScope

    /** Shows the rewarded ad of the unit at index (the first unit by default) at the place. */
    fun show(place: String, index: Int = 0) {
        AdsManager.logger.log("[RewardedPresenter][show] place=$place, index=$index")
        // An index with no unit shows nothing and raises no error.
        AdsManager.rewardedAds.getOrNull(index)?.showAd(place)
    }
}

class LiveBannerInfo(val floors: List<String>?, val placementType: String, val placementId: String)

/** Reports ad impressions to the live server while the config turns live updates on. */
class LiveUpdatesManager {
    val dependencies get() = ServiceLocator.registry
    /**
     * Read from the config on each access, so a config update takes effect at the next check.
     */
    val isEnabled: Boolean get() = IntBool.isTrue(RemoteConfigStore.config.runtime.live_updates_enabled)
    val placementType: String get() = RemoteConfigStore.config.runtime.live_placement_type
    val placementId: String get() = RemoteConfigStore.config.runtime.live_placement_id

    suspend fun send(name: String, json: JsonObject) {
        // IOExceptions are logged as warnings and swallowed; any other exception reaches the
        // caller's coroutine.
        try {
            BackendClient.post("/live/$name", json.toString())
        } catch (e: IOException) {
            dependencies.logger.warning("[LiveUpdates][Manager][$name] ${e.message}")
        }
    }

    /**
     * Serializes the LiveBannerInfo fields with Gson into a JSON object before posting.
     */
    suspend fun sendBannerImpression(info: LiveBannerInfo) = send("banner_impression", newGson().toJsonTree(info).asJsonObject)

    suspend fun nextShowTimeReset(type: AdType) {
        // Checks isEnabled itself, because send does not.
        if (isEnabled) send("next_show_time_reset", JsonObject().apply { addProperty("type", type.value) })
    }
}

object AdsFacade {
    private var bannerManager: BannerManager? = null

    fun config(): AdsConfig = ServiceLocator.adsConfig.value

    @Synchronized
    fun showBanner(byGame: Boolean) {
        // A call while a manager already exists is ignored, so at most one manager shows banners.
        if (bannerManager != null) return
        ServiceLocator.logger.value.log("[AdsFacade][showBanner] byGame=$byGame")
        bannerManager = BannerManager(ServiceLocator.registry).also { it.start() }
    }

    @Synchronized
    fun hideBanner(byGame: Boolean) {
        ServiceLocator.logger.value.log("[AdsFacade][hideBanner] byGame=$byGame")
        // Stops and forgets the manager, so the next showBanner builds a fresh one; with no
        // manager this call only logs.
        bannerManager?.stop()
        bannerManager = null
    }
}

object BannerSize {
    /** The banner height in pixels: 50 dp, or 90 dp on a tablet. */
    fun getBackgroundBannerSize(): Int {
        val context = ServiceLocator.context.value
        val dp = if (AppLovinSdkUtils.isTablet(context)) 90 else 50
        // For example, density 2.0 gives 100 px on a phone and 180 px on a tablet.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
