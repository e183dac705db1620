/*
 * Connects the AppLovin MAX mediation SDK to the ads layer. initialize resolves the ad unit list
 * for each format and registers Amazon APS slots when enabled. It then builds SDK settings from
 * remote config and suspends until the SDK returns its configuration, and only after that notifies
 * AdsManager. The notify methods handle banner and fullscreen ad events: each builds a JSON
 * parameter string from the MaxAd, sends analytics events, updates AdsManager's timing and showing
 * state, and passes an ad JSON to the game's displayed callbacks on the main dispatcher. The sdk,
 * unit id and slot fields are written only by initialize, so it must run first; until then
 * appLovinSdk returns null and initBannerLoaders binds nothing.
 */
package pellevan.saykit.ads

import android.os.Bundle
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.applovin.sdk.AppLovinSdkUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Because this is an object, its state is shared across the process: a second initialize call
 * overwrites the unit lists, the slot ids and the sdk reference.
 */
internal object MaxSdkManager {
    /**
     * Each of these getters reads ServiceLocator again on every access instead of keeping a copy,
     * so the dependency is looked up when it is used.
     */
    private val adsDependency get() = ServiceLocator.adsDependency.value
    private val adsConfig get() = ServiceLocator.adsConfig.value
    private val context get() = ServiceLocator.context.value
    private val scope get() = ServiceLocator.coroutineScope.value
    private val remoteConfigManager get() = ServiceLocator.remoteConfigManager.value
    private val timeProvider: CurrentDateTime get() = ServiceLocator.currentDateTime.value
    private val adBannerNoFillTracker get() = ServiceLocator.adBannerNoFillTracker.value
    private val adsManager get() = AdsManager
    private val levelMilestones get() = LevelMilestones

    /**
     * Computed once on first use and fixed after that: LEADER on tablets, BANNER otherwise.
     * initBannerLoaders uses it to choose between the leader and plain banner unit ids and Amazon
     * slots.
     */
    private val bannerAdFormat by lazy {
        if (AppLovinSdkUtils.isTablet(context)) MaxAdFormat.LEADER else MaxAdFormat.BANNER
    }

    /**
     * Stays null until initialize creates it; showMediationDebugger and initBannerLoaders do
     * nothing while it is null.
     */
    private var sdk: AppLovinSdk? = null
    /**
     * A list is null when initialize received neither a non-empty list nor a single id for that
     * format.
     */
    private var bannerLeaderUnitIds: List<String>? = null
    private var bannerUnitIds: List<String>? = null
    private var interstitialUnitIds: List<String>? = null
    private var rewardedUnitIds: List<String>? = null

    /**
     * Written only in initialize. They are cleared when APS is enabled but the app id is blank,
     * and left unchanged when APS is disabled.
     */
    private var amazonBannerLeaderSlotId: String? = null
    private var amazonBannerSlotId: String? = null
    private var amazonInterSlotId: String? = null
    private var amazonRewardedSlotId: String? = null

    /**
     * Each format takes a single id and a list of ids. The method does not return until the SDK's
     * initialization callback delivers its configuration.
     */
    suspend fun initialize(
        bannerLeaderSlotId: String?,
        bannerLeaderSlotIds: ArrayList<String>?,
        bannerSlotId: String?,
        bannerSlotIds: ArrayList<String>?,
        interSlotId: String?,
        interSlotIds: ArrayList<String>?,
        rewardedSlotId: String?,
        rewardedSlotIds: ArrayList<String>?,
    ) {

        bannerLeaderUnitIds = getAdUnitList(bannerLeaderSlotId, bannerLeaderSlotIds)
        bannerUnitIds = getAdUnitList(bannerSlotId, bannerSlotIds)
        interstitialUnitIds = getAdUnitList(interSlotId, interSlotIds)
        rewardedUnitIds = getAdUnitList(rewardedSlotId, rewardedSlotIds)

        // Tags crash reports with the mediation in use and the linked SDK version before the SDK
        // is created.
        ServiceLocator.crashlyticsHolder.value.crashlytics.setCustomKey("mediation", "maxsdk")
        ServiceLocator.crashlyticsHolder.value.crashlytics.setCustomKey(
            "maxsdk_version",
            AppLovinSdk.VERSION
        )

        val config = remoteConfigManager.config
        val adsSettings = config.ads_settings
        val runtime = config.runtime

        if (adsSettings.amazon_aps_enabled.toBoolean()) {
            val appId = adsSettings.amazon_aps_app_id.trimOrNullIfBlank()
            // With APS enabled but a blank app id, all four slot ids are cleared and nothing is
            // registered.
            if (appId == null) {
                amazonBannerLeaderSlotId = null
                amazonBannerSlotId = null
                amazonInterSlotId = null
                amazonRewardedSlotId = null
            } else {
                // Registration happens before the slot ids are stored. MAX is declared as the
                // mediating network, and MRAID versions 1.0 to 3.0 are declared under the CUSTOM
                // policy.
                AdRegistration.getInstance(appId, context)
                AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                amazonBannerLeaderSlotId =
                    adsSettings.amazon_aps_banner_leader_slot_id.trimOrNullIfBlank()
                amazonBannerSlotId =
                    adsSettings.amazon_aps_banner_slot_id.trimOrNullIfBlank()
                amazonInterSlotId =
                    adsSettings.amazon_aps_inter_slot_id.trimOrNullIfBlank()
                amazonRewardedSlotId =
                    adsSettings.amazon_aps_rewarded_slot_id.trimOrNullIfBlank()
            }
        }

        // Every extra parameter below is set on this object before it is passed to getInstance.
        val settings = AppLovinSdkSettings(context)

        // Maps the configured network names to the MAX adapter classes to disable
        val disabledNetworks = adsSettings.disabled_networks.split(",").mapNotNull { network ->
            when (network) {
                "bytedance" -> "com.applovin.mediation.adapters.ByteDanceMediationAdapter"
                "saypromo" -> "com.applovin.mediation.adapters.PelleVanMediationAdapter"
                "amazon" -> "com.applovin.mediation.adapters.AmazonAdMarketplaceMediationAdapter"
                "hyprmx" -> "com.applovin.mediation.adapters.HyprMXMediationAdapter"
                "inmobi" -> "com.applovin.mediation.adapters.InMobiMediationAdapter"
                "ironsource" -> "com.applovin.mediation.adapters.IronSourceMediationAdapter"
                "smaato" -> "com.applovin.mediation.adapters.SmaatoMediationAdapter"
                "vungle" -> "com.applovin.mediation.adapters.VungleMediationAdapter"
                "inneractive" -> "com.applovin.mediation.adapters.InneractiveMediationAdapter"
                "admob" -> "com.applovin.mediation.adapters.GoogleMediationAdapter"
                "ogury" -> "com.applovin.mediation.adapters.OguryPresageMediationAdapter"
                "unity" -> "com.applovin.mediation.adapters.UnityAdsMediationAdapter"
                "bidmachine" -> "com.applovin.mediation.adapters.BidMachineMediationAdapter"
                "facebook" -> "com.applovin.mediation.adapters.FacebookMediationAdapter"
                "admob_manager" -> "com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter"
                "mintegral" -> "com.applovin.mediation.adapters.MintegralMediationAdapter"
                "chartboost" -> "com.applovin.mediation.adapters.ChartboostMediationAdapter"
                else -> null
            }
        }
        // The parameter key comes from remote config. Names with no mapping are dropped by
        // mapNotNull, so "admob,foo,unity" becomes the Google and Unity Ads adapter class names
        // joined by a comma. Names must match exactly, because the split parts are not trimmed.
        settings.setExtraParameter(
            runtime.max_disable_adapter_key,
            disabledNetworks.joinToString(",")
        )

        // Ad unit ids for which the MAX cache is disabled
        val fullscreenDisabledUnitIds = when (runtime.disable_max_cache) {
            // Value 1 selects the interstitial units, 2 the rewarded units and 3 both. With 3 the
            // result is null when both lists are null or empty.
            1 -> interstitialUnitIds
            2 -> rewardedUnitIds
            3 -> listOfNotNull(interstitialUnitIds, rewardedUnitIds).flatten().ifEmpty { null }
            else -> null
        }
        // Banners follow the same scheme: 1 selects the plain banner units, 2 the leader units and
        // 3 both.
        val bannerDisabledUnitIds = when (runtime.disable_max_banner_cache) {
            1 -> bannerUnitIds
            2 -> bannerLeaderUnitIds
            3 -> listOfNotNull(bannerUnitIds, bannerLeaderUnitIds).flatten().ifEmpty { null }
            else -> null
        }
        // Joins both selections into one comma-separated value, or passes null when nothing is
        // selected. Example: interstitials [i1] with disable_max_cache 1, plus banners [b1, b2]
        // with disable_max_banner_cache 1, give "i1,b1,b2".
        settings.setExtraParameter(
            "disable_b2b_ad_unit_ids",
            listOfNotNull(fullscreenDisabledUnitIds, bannerDisabledUnitIds)
                .flatten().ifEmpty { null }?.joinToString(",")
        )

        // The SDK key comes from remote config. The non-null assertions below depend on this
        // assignment having just run.
        sdk = AppLovinSdk.getInstance(adsSettings.maxsdk_key, settings, context)
        sdk!!.mediationProvider = "max"
        sdk!!.userIdentifier = ServiceLocator.userIdProvider.value.userId
        // Turns the initialization callback into a suspension, so the steps below run only once
        // the SDK reports its configuration.
        val postback = suspendCancellableCoroutine<AppLovinSdkConfiguration> { continuation ->
            sdk!!.initializeSdk { configuration -> continuation.resume(configuration) }
        }
        // The country code comes from the SDK configuration; a blank value is passed on as null.
        ServiceLocator.countryCodeProvider.value.setCountryCode(postback.countryCode.trimOrNullIfBlank())

        // Debug mode opens the mediation debugger and enables creative debugging and verbose
        // logging on the SDK's settings.
        if (runtime.debug_mediation.toBoolean()) {
            sdk!!.showMediationDebugger()
            sdk!!.settings.isCreativeDebuggerEnabled = true
            sdk!!.settings.setVerboseLogging(true)
        }

        // The three notifications run as separate coroutines on the shared scope. Their order is
        // therefore not fixed, and initialize returns without waiting for them.
        scope.launch {
            adsManager.notifyMediationInitialized()
        }
        scope.launch {
            adsManager.notifyMediationAdapters()
        }
        scope.launch {
            adsManager.notifyMediationConfiguration()
        }
    }

    private fun getAdUnitList(
        slotId: String?,
        slotIds: ArrayList<String>?
    ): List<String>? {
        return when {
            // A non-empty list takes priority over the single id. A list [a, b] with id c gives
            // [a, b]; an empty or null list with c gives [c]; neither gives null. Ids are used
            // exactly as given.
            slotIds?.isNotEmpty() == true -> slotIds
            slotId != null -> listOf(slotId)
            else -> null
        }
    }

    /**
     * Payload for revenuePaidJson: the raw revenue, the ad unit id, and the network placement as
     * SubID.
     */
    private val MaxAd.paidEventJson: String
        get() {
            val json = JsonObject()
            json.addProperty("Amount", revenue)
            json.addProperty("ID", adUnitId)
            json.addProperty("SubID", networkPlacement)
            return json.toString()
        }

    /**
     * Payload for the game's displayed callbacks. Unlike buildParams, cpm here is the unscaled
     * revenue, and the lowercased network name may be null.
     */
    private val MaxAd.adJson: String
        get() {
            val json = JsonObject()
            json.addProperty("cpm", revenue)
            json.addProperty("max_adunit", adUnitId)
            json.addProperty("max_creative_id", creativeId)
            json.addProperty("network_name", networkName?.lowercase())
            return json.toString()
        }

    /**
     * Converts nested Bundles into nested maps, recursively, so network credentials can be
     * serialized into the waterfall JSON. All other values are kept as they are.
     */
    private fun Bundle.toMap(): Map<String, Any?> {
        return this.keySet().associateWith { key ->
            when (val value = this.get(key)) {
                is Bundle -> value.toMap()
                else -> value
            }
        }
    }

    /**
     * A null ad yields an empty string. Optional values are added only when non-null, and the
     * flags only when true.
     */
    private fun MaxAd?.buildParams(
        rewarded: Boolean = false,
        replace: Boolean = false,
        floor: Float? = null,
        floors: List<String>? = null,
        floorIndex: Int? = null,
        bannerFloorCoef: Float? = null,
        timers: List<Long?>? = null,
        extraLoad: Boolean? = null
    ): String {
        if (this == null) return ""
        val json = JsonObject()
        // cpm is the revenue multiplied by 100000 and rounded, so a revenue of 0.0123 gives 1230.
        json.addProperty(
            "cpm",
            (this.revenue * 100000).roundToInt()
        )
        this.adUnitId?.let {
            json.addProperty("max_adunit", it)
        }
        this.creativeId?.let {
            json.addProperty("max_creative_id", it)
        }
        this.networkName?.lowercase()?.let {
            json.addProperty("network_name", it)
        }
        floor?.let {
            json.addProperty("floor", it)
        }
        json.addFloors(floors)
        floorIndex?.let {
            json.addProperty("floor_index", it)
        }
        bannerFloorCoef?.let {
            json.addProperty("banner_floor_coef", it)
        }
        if (extraLoad == true) json.addProperty("extra_load", 1)
        if (rewarded) json.addProperty("rewarded", 1)
        if (replace) json.addProperty("replace", 1)
        // The timers are serialized with an explicit List<Long?> type, so the Gson tree keeps the
        // nullable element type.
        timers?.also {
            val type = object : TypeToken<List<Long?>>() {}.type
            json.add("timers", newGson().toJsonTree(timers, type))
        }
        return json.toString()
    }

    private val MaxError.description: String
        get() = "[ErrorInfo" +
                " code: $code" +
                ", message: $message" +
                ", adLoadFailureInfo: $adLoadFailureInfo" +
                "]"

    /**
     * Ads without waterfall info send nothing. Only loaded and failed responses enter the chain;
     * any other load state is skipped by continue.
     */
    fun reportWaterfall(eventName: String, ad: MaxAd) {
        val waterfall = ad.waterfall ?: return
        val chain = mutableListOf<WaterfallNetworkResponse>()
        val networkResponses = waterfall.networkResponses.orEmpty()
        for (networkResponse in networkResponses) {
            chain += when (networkResponse.adLoadState) {
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED -> WaterfallNetworkResponse(
                    networkResponse.isBidding,
                    true,
                    0,
                    networkResponse.latencyMillis,
                    networkResponse.credentials?.toMap(),
                    networkResponse.mediatedNetwork?.name,
                )
                // A failed response with no error also records code 0, so the boolean argument is
                // what separates it from a loaded one.
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD -> WaterfallNetworkResponse(
                    networkResponse.isBidding,
                    false,
                    networkResponse.error?.code ?: 0,
                    networkResponse.latencyMillis,
                    networkResponse.credentials?.toMap(),
                    networkResponse.mediatedNetwork?.name,
                )
                else -> continue
            }
        }
        // duration is the count of all responses, including skipped ones, so it can exceed the
        // chain size: 5 responses with 1 in another state give duration 5 and a chain of 4.
        // totalTime is the waterfall latency converted to Int.
        ServiceLocator.eventSender.value.sendGameAnalyticsEvent(
            eventId = eventName,
            totalTime = waterfall.latencyMillis.toInt(),
            duration = networkResponses.size,
            json = toJson(chain, object : TypeToken<List<WaterfallNetworkResponse>>() {}.type),
            mediationPlacement = ad.buildParams()
        )
    }

    suspend fun notifyBannerDisplayed(
        timeAfterPause: Duration,
        ad: MaxAd,
        adUnitInfo: AdUnitInfo,
        floors: List<String>?,
        floor: Float?,
        floorIndex: Int?,
        bannerFloorCoef: Float?,
        extraLoad: Boolean,
    ) {
        // No floor list goes into these params, only the floor, its index and the coefficient; the
        // floors list is passed only to live updates.
        val json = ad.buildParams(
            floor = floor,
            floorIndex = floorIndex,
            bannerFloorCoef = bannerFloorCoef,
            extraLoad = extraLoad
        )

        if (adsManager.localStorage.isPremium()) {
            adsManager.eventSender.sendGameAnalyticsEvent(
                eventId = "banner_premium_imp",
                json = json,
                mediationPlacement = adUnitInfo.placement
            )

            scope.launch {
                adsManager.notifyBannerPremiumAdShown()
            }
        } else {
            // Example: with no-fill events enabled and a start time present, a diff of 12 s
            // reports 12. With no start time, or with the events disabled, it reports 0.
            val noFillStartTime = adBannerNoFillTracker.noFillStartTime
            // The no-fill time is only reported while no-fill events are enabled
            val noFillTime = if (
                !adBannerNoFillTracker.dependencies.remoteConfigManager.config.runtime.disable_no_fill_events.toBoolean() &&
                noFillStartTime != null
            ) {
                adBannerNoFillTracker.dependencies.timeDiffer.getDiff(noFillStartTime)
            } else {
                Duration.ZERO
            }
            // Both durations are sent as truncated whole seconds, so 2.9 s becomes 2.
            adsManager.eventSender.sendGameAnalyticsEvent(
                eventId = "banner_imp",
                duration = timeAfterPause.inWholeSeconds.toInt(),
                noFillTime = noFillTime.inWholeSeconds.toInt(),
                json = json,
                mediationPlacement = adUnitInfo.placement
            )
        }

        // The no-fill start is cleared after every impression, premium or not, so the next no-fill
        // period starts from scratch.
        adBannerNoFillTracker.dependencies.logger.log("[AdBannerNoFillTracker][resetTime]")
        adBannerNoFillTracker.noFillStartTime = null

        // Live updates are told only when enabled, and on their own scope, so sending the
        // impression does not hold up this method.
        adsManager.liveUpdatesManager.takeIf { it.isEnabled }?.let { liveUpdatesManager ->

            liveUpdatesManager.dependencies.logger.log("[LiveUpdates][Manager][bannerAdImpression]")
            val info = LiveBannerInfo(
                floors,
                liveUpdatesManager.placementType,
                liveUpdatesManager.placementId
            )
            liveUpdatesManager.dependencies.scope.launch {
                liveUpdatesManager.sendBannerImpression(info)
            }
        }

        val adJson = ad.adJson
        adsManager.logger.log("[AdsManager][callBannerDisplayedCallback] json=$adJson")
        // The game callback runs on the main dispatcher, and this method suspends until it
        // returns.
        withContext(adsManager.dispatchers.main) {
            adsDependency.callBannerDisplayedCallback(adJson)
        }

        // The banner waterfall is reported only when waterfall_check is 1 or 5.
        val waterfallCheck = remoteConfigManager.config.runtime.waterfall_check
        if (waterfallCheck == 1 || waterfallCheck == 5) {
            reportWaterfall("sk_banner_waterfall", ad)
        }
        adsManager.notifyAdShown("Banner", timeProvider.value, ad.networkName, ad.creativeId.orEmpty)
    }

    suspend fun notifyRewardedDisplayed(
        ad: MaxAd,
        floor: Float?,
        floorIndex: Int?,
        floors: List<String>?,
    ) {
        val json = ad.buildParams(floor = floor, floors = floors)
        adsManager.run {
            // The interstitial timestamp is zeroed and the notify stamp set to the current seconds
            // before nextShowTimeRemoveAds, which receives that stamp.
            lastInterstitialTimeStamp = 0
            lastNotifyTimeStamp = currentTimeSeconds().toInt()

            GameAnalytics.sendGameAnalyticsEvent(
                eventId = "rewarded_imp",
                json = json,
                mediationPlacement = rewardedPlacement
            )

            nextShowTimeRemoveAds(
                "r",
                lastNotifyTimeStamp,
                ad.networkName,
                ad.revenue,
                floor,
                floorIndex,
            )

            notifyImpressions(rewardedPlacement)
        }

        val adInterstitialLostTracker = ServiceLocator.adInterstitialLostTracker.value
        adInterstitialLostTracker.dependencies.logger.log("[AdInterstitialLostTracker][rewardedShown]")
        // The rewarded-shown flag and its time are recorded only while interstitial-lost tracking
        // is enabled; the log line above is written either way.
        if (!adInterstitialLostTracker.dependencies.remoteConfigManager.config.runtime.disable_interstitial_lost.toBoolean()) {
            adInterstitialLostTracker.rewardedShown = true
            adInterstitialLostTracker.rewardedShownAt =
                adInterstitialLostTracker.dependencies.currentDuration.value
        }

        val adJson = ad.adJson
        adsManager.logger.log("[AdsManager][callRewardedDisplayedCallback] json=$adJson")
        withContext(adsManager.dispatchers.main) {
            adsDependency.callRewardedDisplayedCallback(adJson)
        }
        val revenue = ad.revenue
        // Revenue goes to FacebookAnalyticsHolder only when it is positive, so ads with zero
        // revenue are not logged there.
        if (revenue > 0.0) {
            FacebookAnalyticsHolder.logPaidAdRevenue(revenue.toFloat(), ad.networkName, ad.adUnitId, ad.format.label)
        }

    }

    suspend fun notifyRewardedClosed(
        ad: MaxAd,
        floor: Float?,
        floors: List<String>?,
    ) {
        val json = ad.buildParams(floor = floor, floors = floors)
        adsManager.run {

            currentAdEventAdUnits = null

            // The click event is sent only when a positive click duration was recorded.
            if (rewardedClickDuration > 0) {
                GameAnalytics.sendGameAnalyticsEvent(
                    eventId = "rewarded_click",
                    duration = rewardedClickDuration,
                    json = json,
                )
            }

            // This update runs before lastNotifyTimeStamp is taken from
            // interstitialTimerStartedAt.
            adTimeTracker().updateInterstitialTimeStamp("AdsManager.OnRewardedClosedEvent")

            lastNotifyTimeStamp = interstitialTimerStartedAt().value.inWholeSeconds.toInt()
            showingAdType = ShowingAdType.None
            showingPlacement = ""
            onShowRewarded = true
            // Seconds since rewardedShowTimeStamp: shown at 1000 and closed at 1035 gives 35. The
            // same value goes to the close event and to levelMilestones.
            val duration = currentTimeSeconds().toInt() - rewardedShowTimeStamp
            GameAnalytics.sendGameAnalyticsEvent(
                eventId = "rewarded_close",
                duration = duration,
                json = json,
            )

            levelMilestones.notifyRewardedClosed(duration)

            liveUpdatesManager.run {
                nextShowTimeReset(AdType.Rewarded)
            }

            // The reward result is sent last, after the showing state is reset and the close
            // events are sent.
            sendRewardedResult(rewardedResult)

        }
        adsManager.notifyAdShown("Rewarded", timeProvider.value, ad.networkName, ad.creativeId.orEmpty)
    }

    fun showMediationDebugger() {
        // Does nothing before initialize has created the SDK.
        sdk?.showMediationDebugger()
    }

    // The ads that AdsManager and the banner manager load use the SDK and the unit ids kept above.
    fun appLovinSdk(): AppLovinSdk? = sdk

    /**
     * Returns an empty list, never null, when initialize received no interstitial units.
     */
    fun interstitialUnits(): List<String> = interstitialUnitIds.orEmpty()

    fun rewardedUnits(): List<String> = rewardedUnitIds.orEmpty()

    /** Binds the native and web banner controllers to their unit ids; tablets use the leader units and slot. */
    suspend fun initBannerLoaders(native: AdBannerLoadController, web: AdBannerLoadController) {
        // Binds neither controller before initialize. The native unit ids come from remote config
        // and get no Amazon slot.
        val sdk = sdk ?: return
        native.initIfNeeded(sdk, MaxAdFormat.NATIVE, remoteConfigManager.config.ads_settings.native_ids, null)
        val leader = bannerAdFormat == MaxAdFormat.LEADER
        web.initIfNeeded(
            sdk,
            bannerAdFormat,
            if (leader) bannerLeaderUnitIds else bannerUnitIds,
            if (leader) amazonBannerLeaderSlotId else amazonBannerSlotId,
        )
    }

    fun revenuePaidJson(ad: MaxAd): String = ad.paidEventJson

    suspend fun notifyInterstitialDisplayed(ad: MaxAd) {
        adsManager.run {
            // The interstitial timestamp is the current time in seconds, and the impression is
            // reported under the placement currently being shown.
            lastInterstitialTimeStamp = currentTimeSeconds().toInt()
            GameAnalytics.sendGameAnalyticsEvent(
                eventId = "interstitial_imp",
                json = ad.buildParams(),
                mediationPlacement = showingPlacement
            )
            notifyImpressions(showingPlacement)
        }
        val adJson = ad.adJson
        adsManager.logger.log("[AdsManager][callInterstitialDisplayedCallback] json=$adJson")
        withContext(adsManager.dispatchers.main) {
            adsDependency.callInterstitialDisplayedCallback(adJson)
        }
        // As with rewarded ads, only positive revenue is forwarded.
        if (ad.revenue > 0.0) {
            FacebookAnalyticsHolder.logPaidAdRevenue(ad.revenue.toFloat(), ad.networkName, ad.adUnitId, ad.format.label)
        }
    }

    suspend fun notifyInterstitialClosed(ad: MaxAd) {
        adsManager.run {
            currentAdEventAdUnits = null
            adTimeTracker().updateInterstitialTimeStamp("AdsManager.OnInterstitialClosedEvent")
            // The close event is sent while showingPlacement still holds the placement being
            // shown.
            GameAnalytics.sendGameAnalyticsEvent(
                eventId = "interstitial_close",
                json = ad.buildParams(),
                mediationPlacement = showingPlacement
            )
            // Reset after the close event that needs the placement, and before
            // sendInterstitialClosed.
            showingAdType = ShowingAdType.None
            showingPlacement = ""
            sendInterstitialClosed()
        }
        // Runs after the AdsManager state updates, with the current time from timeProvider.
        adsManager.notifyAdShown("Interstitial", timeProvider.value, ad.networkName, ad.creativeId.orEmpty)
    }
}
