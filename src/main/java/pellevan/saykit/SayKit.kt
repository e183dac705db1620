/*
 * Gives game code one static entry point to the SDK: start-up, consent, remote config,
 * localization, analytics and crash logs, premium and purchase checks, ads, rate-app prompts, and
 * level, economy and tutorial tracking. Each call finds its collaborator through ServiceLocator
 * when it runs, and the private getters near the end re-read it on every access. The first
 * attachActivity call, under a lock, stores the application and starts the app-level services, so
 * it has to come before anything that needs them. Many calls only launch work on the shared logic
 * coroutine scope and return before it runs. Several readers return false or -1 until the
 * initializer reports Done.
 */
package pellevan.saykit

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.LifecycleOwner
import com.facebook.FacebookSdk
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.EventName
import java.util.Locale
import java.util.UUID
import kotlin.DeprecationLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pellevan.saykit.ads.ActiveAdState
import pellevan.saykit.ads.ActivityObserverImpl
import pellevan.saykit.ads.AdsFacade
import pellevan.saykit.ads.AdsManager
import pellevan.saykit.ads.AdvertisingIdHolder
import pellevan.saykit.ads.AdvertisingIdImpl
import pellevan.saykit.ads.AppStarterImpl
import pellevan.saykit.ads.AppVersionWithSegment
import pellevan.saykit.ads.AppVersionWithSegmentImpl
import pellevan.saykit.ads.BannerSize
import pellevan.saykit.ads.ChunkTracker
import pellevan.saykit.ads.ConsentManager
import pellevan.saykit.ads.ConsentManagerImpl
import pellevan.saykit.ads.CountedAdState
import pellevan.saykit.ads.DeviceIdHolder
import pellevan.saykit.ads.DeviceIdImpl
import pellevan.saykit.ads.DeviceInfoHolder
import pellevan.saykit.ads.DeviceInfoImpl
import pellevan.saykit.ads.EventTracker
import pellevan.saykit.ads.ExperimentDeviceIdHolder
import pellevan.saykit.ads.FacebookLogger
import pellevan.saykit.ads.GooglePlaySubscriptions
import pellevan.saykit.ads.IntBool
import pellevan.saykit.ads.JsonMapperUtil
import pellevan.saykit.ads.KeyValueStore
import pellevan.saykit.ads.LanguageManager
import pellevan.saykit.ads.LanguageManagerImpl
import pellevan.saykit.ads.LevelMilestones
import pellevan.saykit.ads.LiveRequestsManager
import pellevan.saykit.ads.LocalConfig
import pellevan.saykit.ads.LocalStorage
import pellevan.saykit.ads.LocalStorageImpl
import pellevan.saykit.ads.LocalizationManagerImpl
import pellevan.saykit.ads.LossParamsTypeToken
import pellevan.saykit.ads.MapTypeToken
import pellevan.saykit.ads.MemoryTracker
import pellevan.saykit.ads.NotificationTokenStore
import pellevan.saykit.ads.ParamsTypeToken
import pellevan.saykit.ads.PlayerIdHolder
import pellevan.saykit.ads.PopupType
import pellevan.saykit.ads.PowerTracker
import pellevan.saykit.ads.PowerTrackerImpl
import pellevan.saykit.ads.PrimaryAdState
import pellevan.saykit.ads.PurchaseChecker
import pellevan.saykit.ads.RemoteConfigManager
import pellevan.saykit.ads.RemoteConfigStore
import pellevan.saykit.ads.RewardedPresenter
import pellevan.saykit.ads.SayCatalogueManager
import pellevan.saykit.ads.SdkInfo
import pellevan.saykit.ads.SdkInfoImpl
import pellevan.saykit.ads.SdkInitializer
import pellevan.saykit.ads.SdkInitializerImpl
import pellevan.saykit.ads.SecondaryAdState
import pellevan.saykit.ads.ServiceLocator
import pellevan.saykit.ads.ShowingAdType
import pellevan.saykit.ads.StorageState
import pellevan.saykit.ads.SupportPage
import pellevan.saykit.ads.TimeUtils
import pellevan.shared.common.AppInfo
import pellevan.shared.util.initSharedModule
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

/**
 * Holds no state of its own apart from what the nested objects expose. Every member either
 * forwards to a ServiceLocator entry, to AdsManager, RemoteConfigStore, EventTracker or
 * LevelMilestones, or to a coroutine launched on the logic scope.
 */
object SayKit {

    /**
     * Naming the ServiceLocator object forces its class initializer to run, so the locator exists
     * before any SayKit method reaches for one of its entries.
     */
    init {
        // Makes sure the service locator is set up together with SayKit
        ServiceLocator
    }

    /**
     * The generic bound admits only activities that are also an ActivityResultRegistryOwner and a
     * LifecycleOwner, such as an androidx ComponentActivity. One-time setup runs on the first call
     * that finds attachPending set; every call, the first included, then hands the activity to the
     * activity observer.
     */
    @JvmStatic
    fun <T> attachActivity(activity: T?) where T : Activity, T : ActivityResultRegistryOwner, T : LifecycleOwner {
        // A null activity throws IllegalArgumentException instead of going on with a missing
        // application.
        if(activity == null) throw IllegalArgumentException("activity is null")
        val application = activity.application
        // Locking on ServiceLocator makes the check and the clearing of attachPending one step.
        // Two threads attaching at once therefore cannot both run the setup block.
        synchronized(ServiceLocator) {
            // The flag is cleared before the setup work, so later calls skip this block even if a
            // step below throws.
            if (ServiceLocator.attachPending) {
                ServiceLocator.attachPending = false
                // The application is stored before any service in this block is touched.
                ServiceLocator.application = application
                // Created eagerly on the first attach
                ServiceLocator.startupTimer.value
                ServiceLocator.crashlytics.value
                (ServiceLocator.appStarter.value as AppStarterImpl).start()
                // onApplicationAttached runs on the logic scope, so the lock is released and
                // attachActivity returns without waiting for it.
                ServiceLocator.coroutineScopeLogic.value.launch { ServiceLocator.onApplicationAttached() }
            }
        }
        (ServiceLocator.activityObserver.value as ActivityObserverImpl).setActivity(activity)
    }

    /**
     * Rejects a null activity, then runs the shared module's extension initializer on it.
     */
    @JvmStatic
    fun initSharedModule(activity: Activity?) {
        if(activity == null) throw IllegalArgumentException("activity is null")
        activity.initSharedModule()
    }

    /**
     * A null config throws at once. Any other config is passed on, with the optional environment
     * string, to the initializer, which decides whether work is still needed.
     */
    @JvmStatic
    fun initIfNeeded(config: SayKitConfig?, environmentParams: String? = null) {
        if (config == null) throw IllegalArgumentException("config is null")

        // Reads the current duration on the caller's thread before launching. The start time then
        // reflects the moment of this call and not the moment the coroutine happens to run.
        val startedAt = ServiceLocator.currentDuration.value.value

        coroutineScopeLogic.launch {
            initializer.initIfNeeded(config, environmentParams, startedAt)
        }
    }

    /**
     * Stores the value asynchronously, so a read made right after this call may still see the old
     * id. The same holds for setPlayerId.
     */
    @JvmStatic
    fun setExperimentDeviceId(value: String?) {
        coroutineScopeLogic.launch { experimentDeviceId.set(value) }
    }

    @JvmStatic
    fun setPlayerId(value: String?) {
        coroutineScopeLogic.launch { playerId.set(value) }
    }

    /**
     * Reads the state straight from the initializer. It requires the initializer to be an
     * SdkInitializerImpl.
     */
    @JvmStatic
    fun getInitState(): SayKitInitState {
        return (initializer as SdkInitializerImpl).initState
    }

    /**
     * Returns false before init reaches Done. After that it returns true only if consent is
     * accepted and was given at or after the config's gdpr timestamp. For example, a config
     * timestamp of 500 and a consent timestamp of 600 give true, while a consent at 400 gives
     * false.
     */
    @JvmStatic
    fun getGdprStatus(): Boolean {
        if ((initializer as SdkInitializerImpl).initState != SayKitInitState.Done) return false
        val consent = consentManager as ConsentManagerImpl
        return consent.deps.consentState().accepted &&
            consent.gdprConfig().gdprTimestamp <= consent.deps.consentState().timestamp
    }

    /**
     * Returns true only when init is Done, gdpr is enabled in the remote config, the gdpr config
     * is published, and its timestamp is positive. A timestamp of 0 counts as not applicable.
     */
    @JvmStatic
    fun isGdprApplicable(): Boolean {
        if ((initializer as SdkInitializerImpl).initState != SayKitInitState.Done) return false
        val consent = consentManager as ConsentManagerImpl
        return RemoteConfigStore.gdprEnabled && consent.gdprConfig().published && consent.gdprConfig().gdprTimestamp > 0
    }

    /**
     * Before init is Done the call is dropped, not queued. Afterwards the revoke runs
     * asynchronously.
     */
    @JvmStatic
    fun revokeGdprConsent() {
        if((initializer as SdkInitializerImpl).initState == SayKitInitState.Done) {
            coroutineScopeLogic.launch { consentManager.revokeConsent() }
        }
    }

    /**
     * Returns the runtime timestamp of the loaded remote config, or -1 while init is not Done.
     */
    @JvmStatic
    fun getRequestConfigTimestamp(): Int {
        return if((initializer as SdkInitializerImpl).initState == SayKitInitState.Done) {
            RemoteConfigStore.config.runtime.timestamp
        }
        else -1
    }

    /**
     * Returns an empty string until the token store holds a token.
     */
    @JvmStatic
    fun getNotificationToken(): String {
        return NotificationTokenStore.token ?: ""
    }

    /**
     * Requests a token asynchronously. The result reaches the game through the callback set in
     * Callbacks.setNotificationTokenReceivedCallback, or through a later getNotificationToken
     * call.
     */
    @JvmStatic
    fun requestNotificationToken() {
        coroutineScopeLogic.launch {
            NotificationTokenStore.requestToken()
        }
    }

    /**
     * Returns the game settings JSON of whatever config RemoteConfigStore currently holds, with no
     * check that init is Done.
     */
    @JvmStatic
    fun getGameSettingsJson(): String {
        return RemoteConfigStore.config.gameSettingsJson
    }

    /**
     * The file path is built from the path provider's directory and the app version name, so each
     * app version has its own config file.
     */
    @JvmStatic
    fun getRemoteConfigPath(): String {
        return RemoteConfigStore.configFile(ServiceLocator.pathProvider.value.dir, appInfo.version.name).absolutePath
    }

    /**
     * Returns true when an update was launched and false when the call was throttled. The check is
     * strict, so with a last request at second 1000, a call at 1015 returns false and one at 1016
     * returns true.
     */
    @JvmStatic
    fun requestRemoteConfigUpdate(): Boolean {
        // Updates are allowed at most once per 15 seconds
        return if (TimeUtils.currentSeconds().toInt() - RemoteConfigStore.lastUpdateRequestTime > 15) {
            // The request time is written before the update is launched. A second call inside the
            // window is refused even while the first update is still running or if it failed.
            RemoteConfigStore.lastUpdateRequestTime = TimeUtils.currentSeconds().toInt()
            ServiceLocator.coroutineScopeLogic.value.launch { RemoteConfigStore.update() }
            true
        } else {
            false
        }
    }

    /**
     * A null key becomes the non-null form given by orEmpty before the lookup. The up to five
     * optional values are passed through as they are to the localization manager.
     */
    @JvmStatic
    fun getLocalization(
        key: String?,
        val1: String? = null,
        val2: String? = null,
        val3: String? = null,
        val4: String? = null,
        val5: String? = null
    ): SayKitLocalization {
        val localizationManager = ServiceLocator.localizationManager.value as LocalizationManagerImpl
        return localizationManager.getLocalization(key.orEmpty, val1, val2, val3, val4, val5)
    }

    /**
     * Checks only whether the current remote config has a game message with exactly this key.
     * Nothing is trimmed, and a null key goes through orEmpty first.
     */
    @JvmStatic
    fun hasLocalization(key: String?): Boolean {
        val messageKey = key.orEmpty
        return RemoteConfigStore.config.game_messages.any { it.key == messageKey }
    }

    /**
     * Returned by a getter that reads the language manager on every access, so an override applied
     * later is seen by the next read.
     */
    @JvmStatic
    val currentLanguage: SayKitLanguage
        get() {
            return (languageManager as LanguageManagerImpl).currentLanguage
        }

    /**
     * A null language is ignored without notice. Any other value is applied asynchronously, so
     * currentLanguage may still return the old value right after this call.
     */
    @JvmStatic
    fun overrideLanguage(language: SayKitLanguage?) {
        if (language == null) return
        coroutineScopeLogic.launch {
            languageManager.overrideLanguage(language)
        }
    }

    /**
     * Picks one of two fixed addresses from the device's default locale, not from currentLanguage.
     * An unknown language code falls back to English, which gets the default address.
     */
    @JvmStatic
    fun getPrivacyPolicyLink(): String {
        val language = SayKitLanguage.create(Locale.getDefault().language)
        return if ((language ?: SayKitLanguage.English) == SayKitLanguage.Chinese) {
            "https://studio.example/privacy-policy-cn"
        } else {
            "https://studio.example/privacy-policy"
        }
    }

    /**
     * A null key or value goes through orEmpty before it is set as a Firebase Analytics user
     * property.
     */
    @JvmStatic
    fun setFirebaseUserProperty(key: String?, value: String? = null) {
        ServiceLocator.firebaseAnalytics.value.analytics.setUserProperty(key.orEmpty, value.orEmpty)
    }

    /**
     * A null name goes through orEmpty before the event is logged to Firebase Analytics.
     */
    @JvmStatic
    fun logFirebaseEvent(name: String?, valueToSum: Float = 0f, params: Bundle? = null) {
        val eventName = name.orEmpty
        val bundle = params ?: Bundle()
        // A sum of exactly 0 adds no value key. When the caller passed a Bundle, that same Bundle
        // gets the value key, because no copy is made.
        if (valueToSum != 0f) {
            bundle.putFloat("value", valueToSum)
        }
        ServiceLocator.firebaseAnalytics.value.analytics.logEvent(eventName, bundle)
    }

    /**
     * Asks the Facebook SDK directly. The event logging below checks FacebookLogger.isInitialized,
     * which is a separate flag.
     */
    @JvmStatic
    fun isFacebookSdkInitialized(): Boolean {
        return FacebookSdk.isInitialized()
    }

    /**
     * Three outcomes: an em_error event when the logger is not initialized, a plain event when
     * valueToSum is 0, and a valued event otherwise.
     */
    @JvmStatic
    fun logFacebookEvent(name: String?, valueToSum: Float = 0f, params: Bundle? = null) {
        val eventName = name.orEmpty
        // The event is not queued here; only the error event records that it was dropped.
        if (!FacebookLogger.isInitialized) {
            EventTracker.track("em_error", extra1 = "Facebook is not initialized. trackFacebookEvent:" + eventName)
        } else if (valueToSum == 0f) {
            val logger = FacebookLogger.logger()
            val bundle = params ?: Bundle()
            // The version key is written into the caller's Bundle when one was given, and it is
            // added only to events that carry no value.
            bundle.putString("version", "a2")
            logger.appEventsLogger.logEvent(eventName, bundle)
        } else {
            // The valued path passes params as received, without the version key and with null
            // left null.
            FacebookLogger.logger().logEvent(eventName, valueToSum, params)
        }
    }

    /**
     * A null message goes through orEmpty before it is written to the Crashlytics log.
     */
    @JvmStatic
    fun logCrashlytics(message: String?) {
        ServiceLocator.crashlytics.value.client.log(message.orEmpty)
    }

    /**
     * A null key or value goes through orEmpty before it is set as a Crashlytics custom key.
     */
    @JvmStatic
    fun setCrashlyticsParam(key: String?, value: String? = null) {
        ServiceLocator.crashlytics.value.client.setCustomKey(key.orEmpty, value.orEmpty)
    }

    /**
     * A null throwable is skipped, so nothing is recorded for it.
     */
    @JvmStatic
    fun logCrashlyticsException(throwable: Throwable?) {
        if (throwable != null) {
            ServiceLocator.crashlytics.value.client.recordException(throwable)
        }
    }

    /**
     * Reads the premium flag synchronously from local storage. Premium changes are applied
     * asynchronously, so a read right after enablePremium or disablePremium may still return the
     * old value.
     */
    @JvmStatic
    fun isPremium(): Boolean {
        return (storage as LocalStorageImpl).isPremium()
    }

    @JvmStatic
    fun enablePremium() {
        coroutineScopeLogic.launch {
            storage.enablePremium()
        }
    }

    @JvmStatic
    fun disablePremium() {
        coroutineScopeLogic.launch {
            storage.disablePremium()
        }
    }

    /**
     * The JSON and the callback are passed on unchecked. The result comes back through the
     * callback, not through a return value.
     */
    @JvmStatic
    fun checkInAppProduct(json: String?, callback: SayKitInAppProductCallback?) {
        coroutineScopeLogic.launch {
            purchaseChecker.checkInAppProduct(json, callback)
        }
    }

    /**
     * Opens the subscription center asynchronously, with the product id passed on unchecked.
     */
    @JvmStatic
    fun openGooglePlaySubscriptionCenter(productId: String?) {
        coroutineScopeLogic.launch {
            googlePlaySubscriptions.openSubscriptionCenter(productId)
        }
    }

    /**
     * All four interstitial entry points forward to AdsManager. The overloads without a countdown
     * pass 0.
     */
    @JvmStatic
    fun isInterstitialAvailable(place: String?, countdown: Int): Boolean {
        return AdsManager.isInterstitialAvailable(place, countdown)
    }

    @JvmStatic
    fun isInterstitialAvailable(place: String?): Boolean {
        return AdsManager.isInterstitialAvailable(place, 0)
    }

    /**
     * The Boolean comes from AdsManager.showInterstitial, and the callback is handed on to it.
     */
    @JvmStatic
    fun showInterstitial(place: String?, countdown: Int, callback: SayKitInterstitialClosedCallback? = null): Boolean {
        return AdsManager.showInterstitial(place, countdown, callback)
    }

    @JvmStatic
    fun showInterstitial(place: String?, callback: SayKitInterstitialClosedCallback? = null): Boolean {
        return AdsManager.showInterstitial(place, 0, callback)
    }

    /**
     * Takes the same path as showInterstitial with a countdown, so calling code can move across
     * without any change in behavior.
     */
    @Deprecated("Use showInterstitial", level = DeprecationLevel.WARNING)
    @JvmStatic
    fun showInterstitialWithPopup(place: String?, countdown: Int, callback: SayKitInterstitialClosedCallback? = null): Boolean {
        return AdsManager.showInterstitial(place, countdown, callback)
    }

    /**
     * Returns false while ads are disabled. Otherwise the place's group must have a popup type of
     * Custom.
     */
    @JvmStatic
    fun isInterstitialWithCustomPopup(place: String?): Boolean {
        if (!AdsManager.isEnabled.value) return false
        // A null place becomes ad_interstitial_null, a blank one becomes ad_interstitial_empty,
        // and anything else is trimmed. For example, " shop " becomes shop.
        val placeName = if (place == null) {
            "ad_interstitial_null"
        } else {
            val trimmed = place.trim()
            if (trimmed.isEmpty()) "ad_interstitial_empty" else trimmed
        }
        // A missing place gives Disabled. A place whose group is missing, or has no show_popup,
        // goes to PopupType.create with 0.
        val popupType = try {
            val adsPlace = AdsFacade.config().findAdsPlace(placeName)
            if (adsPlace != null) {
                val adsGroup = AdsFacade.config().findAdsGroup(adsPlace.group)
                PopupType.create(adsGroup?.show_popup ?: 0)
            } else {
                PopupType.Disabled
            }
        } catch (e: Throwable) {
            // Any failure in the config lookup is reported as an sk_exception event and treated as
            // Disabled, so the caller never sees the throwable.
            EventTracker.track("sk_exception", extra1 = "GetPopupType " + e.message)
            PopupType.Disabled
        }
        return popupType == PopupType.Custom
    }

    /**
     * Returns false while ads are disabled.
     */
    @JvmStatic
    fun isRewardedAvailable(place: String?): Boolean {
        if (!AdsManager.isEnabled.value) return false
        val placeName = if (place == null) {
            "ad_rewarded_null"
        } else {
            val trimmed = place.trim()
            if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
        }
        // Requires the place to be enabled. In addition, either the rewarded state must be an
        // ActiveAdState or AdsManager must report an ad as ready.
        return !AdsManager.isPlaceDisabled(placeName, true, 0) &&
            (AdsManager.rewardedState() is ActiveAdState || AdsManager.isRewardedReady())
    }

    /**
     * The place name is normalized the same way as in isRewardedAvailable. The Boolean says
     * whether a show was started, and false covers ads disabled, a disabled place, no ad loaded,
     * or a repeated call within the time window.
     */
    @JvmStatic
    fun showRewarded(place: String?, callback: SayKitRewardedClosedCallback? = null): Boolean {
        if (!AdsManager.isEnabled.value) return false
        // Unless the runtime flag disables this check, an ad that is already showing only produces
        // an sk_error event. Execution goes on to the show logic below either way.
        if (!IntBool.isTrue(RemoteConfigStore.config.runtime.disable_ad_overlap_check)) {
            when (AdsManager.showingAdType) {
                ShowingAdType.Interstitial -> AdsManager.eventSender().sendEvent(
                    "sk_error",
                    extra1 = "Interstitial ad is showing now",
                    extra2 = "Rewarded"
                )
                ShowingAdType.Rewarded -> AdsManager.eventSender().sendEvent(
                    "sk_error",
                    extra1 = "Rewarded ad is showing now",
                    extra2 = "Rewarded"
                )
                ShowingAdType.None -> Unit
            }
        }
        // A null place becomes ad_rewarded_null, and a blank one becomes ad_rewarded_empty.
        val placeName = if (place == null) {
            "ad_rewarded_null"
        } else {
            val trimmed = place.trim()
            if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
        }
        // A disabled place skips every branch and goes straight to return false, without sending
        // any event.
        if (!AdsManager.isPlaceDisabled(placeName, true, 0)) {
            val state = AdsManager.rewardedState()
            if (state is ActiveAdState) {
                // Because it is used as an expression, this when must cover the three
                // ActiveAdState subtypes. Only the Secondary state presents with true as the
                // second argument.
                return when (state) {
                    is CountedAdState -> {
                        // The request count is raised before presenting, so it also counts
                        // attempts that presentRewarded refuses.
                        AdsManager.rewardedRequestCount++
                        AdsManager.presentRewarded(placeName, false, callback)
                    }
                    is PrimaryAdState -> AdsManager.presentRewarded(placeName, false, callback)
                    is SecondaryAdState -> AdsManager.presentRewarded(placeName, true, callback)
                }
            } else if (AdsManager.isRewardedReady()) {
                // Ignores repeated calls within one second
                if (TimeUtils.currentSeconds().toInt() - AdsManager.lastRewardedShowTime > 1) {
                    // Whole seconds are compared with a strict greater-than. After a show at
                    // second 200, a call at 201 is ignored and one at 202 goes ahead.
                    AdsManager.lastRewardedShowTime = TimeUtils.currentSeconds().toInt()
                    AdsManager.trackRewardedEvent(placeName, "rewarded_tag", AdsManager.rewardedTag)
                    // The callback, place, earned flag, showing type and attempt counter are
                    // stored on AdsManager before the presenter is launched. They are shared state
                    // that the show flow reads.
                    AdsManager.rewardedClosedCallback = callback
                    AdsManager.rewardedPlace = placeName
                    AdsManager.rewardedEarned = false
                    AdsManager.showingAdType = ShowingAdType.Rewarded
                    AdsManager.rewardedAttempt = 0
                    // The show runs on the presenter's own coroutine scope. The true returned
                    // below means a show was started, not that it succeeded.
                    RewardedPresenter.coroutineScope().launch {
                        AdsManager.rewardedPresenter.show(placeName)
                    }
                    return true
                }
            } else {
                // A ready check that fails is recorded as a rewarded_not_loaded event, and the
                // method still returns false.
                AdsManager.trackRewardedEvent(placeName, "rewarded_not_loaded", null)
            }
        }
        return false
    }

    /**
     * Checks placement configuration only, not whether an ad is loaded. With placements off, or
     * with a place missing from the config, it returns true whenever ads are enabled.
     */
    @JvmStatic
    fun isRewardedPlacementAvailable(place: String?): Boolean {
        if (!AdsManager.isEnabled.value) return false
        val placeName = if (place == null) {
            "ad_rewarded_null"
        } else {
            val trimmed = place.trim()
            if (trimmed.isEmpty()) "ad_rewarded_empty" else trimmed
        }
        // Only a place found in the config with AdsManager's disabled status makes the method
        // return false.
        if (RemoteConfigStore.placementsEnabled) {
            val adsPlace = AdsFacade.config().findAdsPlace(placeName)
            if (adsPlace != null && adsPlace.status == AdsManager.disabledStatus) {
                return false
            }
        }
        return true
    }

    /**
     * Both banner calls pass true to the facade, which does the actual hiding or showing.
     */
    @JvmStatic
    fun hideBanner() {
        AdsFacade.hideBanner(true)
    }

    @JvmStatic
    fun showBanner() {
        AdsFacade.showBanner(true)
    }

    /**
     * Returns -1 and writes a log line while init is not Done. Otherwise it returns the value
     * BannerSize reports.
     */
    @JvmStatic
    fun getBackgroundBannerSize(): Int {
        return if((initializer as SdkInitializerImpl).initState == SayKitInitState.Done) {
            BannerSize.getBackgroundBannerSize()
        }
        else {
            ServiceLocator.logger.value.log("[SKManager][backgroundBannerSize] SayKit is not initialized")
            -1
        }
    }

    /**
     * Returns the total playing time in whole seconds, with any fraction dropped, so 90.9 seconds
     * gives 90.
     */
    @JvmStatic
    fun getPlayingTime(): Int {
        val playingTimer = ServiceLocator.playingTimer.value
        // The update and the read happen under the timer's own lock. No other update can slip in
        // between, and the total includes time up to this call.
        val playingTime = synchronized(playingTimer) {
            playingTimer.update()
            playingTimer.total
        }
        return playingTime.inWholeSeconds.toInt()
    }

    /**
     * Returns whatever id the session id provider currently holds.
     */
    @JvmStatic
    fun getSessionId(): String {
        return ServiceLocator.sessionIdProvider.value.sessionId()
    }

    @JvmStatic
    fun getFreeMemory(): Int {
        return ServiceLocator.memoryInfo.value.freeMemory()
    }

    /**
     * Integer division by 1048576 (2^20) drops the remainder, so a total of 4294967296 gives 4096.
     */
    @JvmStatic
    fun getTotalMemory(): Int {
        return (ServiceLocator.memoryInfo.value.platform.systemInfo.calculateRam().total / 1048576).toInt()
    }

    /**
     * The memory event is sent from the logic scope, after this call has returned.
     */
    @JvmStatic
    fun trackAvailableMemory() {
        coroutineScopeLogic.launch { memoryTracker.trackAvailableMemory() }
    }

    /**
     * A null screen or element goes through orEmpty. A non-empty screen is joined to the element
     * with a colon: screen menu with element play gives menu:play, and an empty screen gives just
     * play.
     */
    @JvmStatic
    fun trackClick(screen: String?, element: String?) {
        val elementName = element.orEmpty
        val screenName = screen.orEmpty
        val click = if (screenName.length > 0) screenName + ":" + elementName else elementName
        EventTracker.track("click", extra1 = click)
    }

    /**
     * Sends the event as given through the event sender. Unlike the level calls, the strings here
     * are not trimmed, and the parameters default to 0 or null.
     */
    @JvmStatic
    fun trackEvent(
        name: String?,
        param1: Int = 0,
        param2: Int = 0,
        param3: Int = 0,
        param4: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null
    ) {
        ServiceLocator.eventSender.value.sendEvent(
            name,
            param1 = param1,
            param2 = param2,
            param3 = param3,
            param4 = param4,
            extra1 = extra1,
            extra2 = extra2,
            tag = tag
        )
    }

    /**
     * The interstitial and rewarded variants differ only in the offers collection passed and in
     * the final flag. A null extra goes through orEmpty.
     */
    @JvmStatic
    fun trackInterstitialOffer(place: String?, extra: String? = null) {
        EventTracker.trackOffer(place, extra.orEmpty, EventTracker.interstitialOffers, false)
    }

    @JvmStatic
    fun trackRewardedOffer(place: String?, extra: String? = null) {
        EventTracker.trackOffer(place, extra.orEmpty, EventTracker.rewardedOffers, true)
    }

    /**
     * Returns false if a rate-app popup was already marked as shown. Otherwise it persists the
     * shown flag, marks the manager, and sends a rate_app event carrying the rating and the custom
     * marker, without asking for a store review.
     */
    @JvmStatic
    fun showCustomRateAppPopup(rate: Int = 0): Boolean {
        val rateAppManager = ServiceLocator.rateAppManager.value
        if (rateAppManager.isShown.value) return false
        // The persisted flag is written under the storage lock. tryEmit then signals listeners
        // that storage changed, and it does not suspend if the signal cannot be delivered.
        synchronized(StorageState.lock) {
            StorageState.rateAppShown = true
            StorageState.updates.tryEmit(Unit)
        }
        // The in-memory flag is set after the stored one. getRateAppStatus and later popup calls
        // read this in-memory flag.
        rateAppManager.isShown.value = true
        rateAppManager.deps.eventSender().sendEvent("rate_app", param1 = rate, extra1 = "custom")
        return true
    }

    /**
     * Same guard and bookkeeping as the custom popup, but it sends a rate_app event with no
     * parameters.
     */
    @JvmStatic
    fun showRateAppPopup(): Boolean {
        val rateAppManager = ServiceLocator.rateAppManager.value
        if (rateAppManager.isShown.value) return false
        synchronized(StorageState.lock) {
            StorageState.rateAppShown = true
            StorageState.updates.tryEmit(Unit)
        }
        rateAppManager.isShown.value = true
        rateAppManager.deps.eventSender().sendEvent("rate_app")

        // The review request runs on the rate-app manager's own scope, and the method returns true
        // before it has finished.
        rateAppManager.deps.coroutineScope().launch {
            rateAppManager.requestReview()
        }
        return true
    }

    /**
     * Reports the manager's in-memory shown flag, which both popup calls set.
     */
    @JvmStatic
    fun getRateAppStatus(): Boolean {
        val rateAppManager = ServiceLocator.rateAppManager.value
        return rateAppManager.isShown.value
    }

    /**
     * Sends a level_stage_completed event and then closes the current chunk as completed with no
     * params. value1 holds the stage duration in whole seconds, value2 the score, and value3 the
     * stage number.
     */
    @JvmStatic
    fun trackLevelStageCompleted(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        // The duration is computed for the given stage number from the level timer. The started
        // call below records the number and the start time in storage.
        val duration = tracker.deps.levelTimer().stageDuration(number)
        tracker.deps.eventSender().sendValueEvent(
            "level_stage_completed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        // The chunk is closed with null params after the stage event has been sent.
        tracker.trackChunkCompleted(null)
    }

    /**
     * Same as trackLevelStageCompleted, but sends level_stage_failed and closes the chunk as
     * failed.
     */
    @JvmStatic
    fun trackLevelStageFailed(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val duration = tracker.deps.levelTimer().stageDuration(number)
        tracker.deps.eventSender().sendValueEvent(
            "level_stage_failed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        tracker.trackChunkFailed(null)
    }

    /**
     * Records the stage number and the current total playing time in local storage, sends
     * level_stage_started, and resets the interstitial lost tracker.
     */
    @JvmStatic
    fun trackLevelStageStarted(number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val levelTimer = tracker.deps.levelTimer()
        (levelTimer.deps.storage() as LocalStorageImpl).levelStageNumberPref.set(number)
        // The playing timer is updated and read under its lock, so the stored start point includes
        // time up to this call.
        val localStorage = levelTimer.deps.storage() as LocalStorageImpl
        val playingTimer = levelTimer.deps.playingTimer()
        val playingTime = synchronized(playingTimer) {
            playingTimer.update()
            playingTimer.total
        }
        // This stored start value is in the storage that the level timer reads through its own
        // dependencies.
        localStorage.levelStageStartPref.set(playingTime)
        tracker.deps.eventSender().sendValueEvent(
            "level_stage_started",
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        // Each started call logs its own tag and then resets the lost tracker.
        val lostTracker = tracker.deps.interstitialLostTracker()
        lostTracker.deps.logger().log("[AdInterstitialLostTracker][levelStageStarted]")
        lostTracker.reset()
    }

    /**
     * Same as the stage pair, except that the duration is looked up by the trimmed tag rather than
     * by number. A blank tag becomes null before the lookup.
     */
    @JvmStatic
    fun trackLevelExtraCompleted(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val duration = tracker.deps.levelTimer().extraDuration(tagValue)
        tracker.deps.eventSender().sendValueEvent(
            "level_extra_completed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        tracker.trackChunkCompleted(null)
    }

    /**
     * Sends level_extra_failed with the duration taken from the tag, then closes the chunk as
     * failed.
     */
    @JvmStatic
    fun trackLevelExtraFailed(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val duration = tracker.deps.levelTimer().extraDuration(tagValue)
        tracker.deps.eventSender().sendValueEvent(
            "level_extra_failed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        tracker.trackChunkFailed(null)
    }

    /**
     * Stores the trimmed tag and the current playing time in local storage, which the extra
     * completion and failure calls look up by tag. It then sends the event and resets the lost
     * tracker.
     */
    @JvmStatic
    fun trackLevelExtraStarted(number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val levelTimer = tracker.deps.levelTimer()
        (levelTimer.deps.storage() as LocalStorageImpl).levelExtraTagPref.set(tagValue)
        val localStorage = levelTimer.deps.storage() as LocalStorageImpl
        val playingTimer = levelTimer.deps.playingTimer()
        val playingTime = synchronized(playingTimer) {
            playingTimer.update()
            playingTimer.total
        }
        // The start time is taken under the playing timer's lock, exactly as in the stage and
        // level started calls.
        localStorage.levelExtraStartPref.set(playingTime)
        tracker.deps.eventSender().sendValueEvent(
            "level_extra_started",
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        val lostTracker = tracker.deps.interstitialLostTracker()
        lostTracker.deps.logger().log("[AdInterstitialLostTracker][levelExtraStarted]")
        lostTracker.reset()
    }

    /**
     * Sends level_completed with the duration of this level, closes the chunk, and then, if
     * milestones are enabled, fires the per-level and every-N milestones.
     */
    @JvmStatic
    fun trackLevelCompleted(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        // The duration is looked up by level number, which trackLevelStarted stores as the current
        // level.
        val duration = tracker.deps.levelTimer().levelDuration(level)
        tracker.deps.eventSender().sendValueEvent(
            "level_completed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        tracker.trackChunkCompleted(null)
        // Milestone work only runs when LevelMilestones is enabled. The stored last level is not
        // updated otherwise.
        if (LevelMilestones.isEnabled) {
            // The range includes both ends. If level is below the stored last completed level, the
            // range is empty and no per-level milestone is sent, yet the stored value below still
            // becomes level.
            for (completedLevel in LevelMilestones.lastCompletedLevel..level) {
                LevelMilestones.trackMilestone(false, "level_completed_$completedLevel")
            }
            // The last completed level is updated in memory and persisted under its key, so the
            // next range starts from here.
            LevelMilestones.lastCompletedLevel = level
            KeyValueStore.putInt(LevelMilestones.lastCompletedLevelKey, level)
            // A milestone is sent for each configured divisor that divides level exactly. For
            // example, level 20 with divisors 5 and 3 sends only level_completed_every_5.
            for (every in LevelMilestones.completedEveryLevels) {
                if (level % every == 0) {
                    LevelMilestones.trackMilestone(true, "level_completed_every_$every")
                }
            }
        }
    }

    /**
     * Sends level_failed with the duration of this level and closes the chunk as failed. No
     * milestones are involved.
     */
    @JvmStatic
    fun trackLevelFailed(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val duration = tracker.deps.levelTimer().levelDuration(level)
        tracker.deps.eventSender().sendValueEvent(
            "level_failed",
            value1 = duration.inWholeSeconds,
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        tracker.trackChunkFailed(null)
    }

    /**
     * Records the current level in storage and in the key-value store, stores the current playing
     * time as the level start, sends level_started, and resets the lost tracker. It then, where
     * enabled, sends a TikTok level event and level-attempt milestones.
     */
    @JvmStatic
    fun trackLevelStarted(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val tracker = chunkTracker
        val extraValue1 = extra1.trimOrNullIfBlank
        val extraValue2 = extra2.trimOrNullIfBlank
        val tagValue = tag.trimOrNullIfBlank
        val levelTimer = tracker.deps.levelTimer()
        (levelTimer.deps.storage() as LocalStorageImpl).currentLevel = level
        // The level is written both to LocalStorageImpl and to this separate key-value entry.
        KeyValueStore.putInt("SAYKIT_ANALYTIC_LEVEL", level)
        val localStorage = levelTimer.deps.storage() as LocalStorageImpl
        val playingTimer = levelTimer.deps.playingTimer()
        val playingTime = synchronized(playingTimer) {
            playingTimer.update()
            playingTimer.total
        }
        // The level start time is taken under the playing timer's lock, like the stage and extra
        // start times.
        localStorage.levelStartPref.set(playingTime)
        tracker.deps.eventSender().sendValueEvent(
            "level_started",
            value2 = score,
            value3 = number.toLong(),
            extra1 = extraValue1,
            extra2 = extraValue2,
            tag = tagValue
        )
        val lostTracker = tracker.deps.interstitialLostTracker()
        lostTracker.deps.logger().log("[AdInterstitialLostTracker][levelStarted]")
        lostTracker.reset()
        // The TikTok event is sent only when the tiktok dependency reports that it is enabled.
        if (tracker.deps.tiktok().isEnabled) {
            TikTokBusinessSdk.trackTTEvent(EventName.ACHIEVE_LEVEL)
        }
        if (LevelMilestones.isEnabled) {
            // The attempt counter is kept in memory and persisted on each level start.
            val attempts = LevelMilestones.levelAttempts
            // Stops counting before the counter can overflow
            if (attempts <= 2147483642) {
                // The counter goes up to at most 2147483643. Once it is above 2147483642, neither
                // the counter nor the milestones move.
                LevelMilestones.levelAttempts = attempts + 1
                KeyValueStore.putInt(LevelMilestones.levelAttemptsKey, LevelMilestones.levelAttempts)
                LevelMilestones.trackMilestone(false, "level_attempt_" + LevelMilestones.levelAttempts)
                // A milestone is sent for each divisor that divides the new attempt count exactly.
                // For example, attempt 10 with divisors 2, 5 and 3 sends level_attempt_every_2 and
                // level_attempt_every_5.
                for (every in LevelMilestones.attemptEveryCounts) {
                    if (LevelMilestones.levelAttempts % every == 0) {
                        LevelMilestones.trackMilestone(true, "level_attempt_every_$every")
                    }
                }
            }
        }
    }

    /**
     * The String overload passes params as a raw string, with null sent as the orEmpty form. The
     * item source type is sent as its code in param2.
     */
    @JvmStatic
    fun trackItem(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: String? = null) {
        EventTracker.track(
            "item",
            param1 = ownedItems,
            param2 = itemSourceType.code,
            extra1 = name.orEmpty,
            extra2 = params.orEmpty
        )
    }

    /**
     * The Map overload serializes params to JSON with ParamsTypeToken. A null map is sent as an
     * empty string.
     */
    @JvmStatic
    fun trackItem(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: Map<String, Any>? = null) {
        val itemName = name.orEmpty
        val json = if (params != null) JsonMapperUtil.toJson(params, ParamsTypeToken().type) else ""
        EventTracker.track(
            "item",
            param1 = ownedItems,
            param2 = itemSourceType.code,
            extra1 = itemName,
            extra2 = json
        )
    }

    /**
     * Same as trackItem, but the event name is item_loss.
     */
    @JvmStatic
    fun trackItemLoss(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: String? = null) {
        EventTracker.track(
            "item_loss",
            param1 = ownedItems,
            param2 = itemSourceType.code,
            extra1 = name.orEmpty,
            extra2 = params.orEmpty
        )
    }

    /**
     * Serializes with LossParamsTypeToken rather than the item token. A null map is sent as an
     * empty string.
     */
    @JvmStatic
    fun trackItemLoss(name: String?, ownedItems: Int = 0, itemSourceType: SayKitItemSourceType, params: Map<String, Any>? = null) {
        val itemName = name.orEmpty
        val json = if (params != null) JsonMapperUtil.toJson(params, LossParamsTypeToken().type) else ""
        EventTracker.track(
            "item_loss",
            param1 = ownedItems,
            param2 = itemSourceType.code,
            extra1 = itemName,
            extra2 = json
        )
    }

    /**
     * Stores the new hard balance in two forms and sends hard_income with the amount and the total
     * given by the caller. A blank place or extra becomes null.
     */
    @JvmStatic
    fun trackHardIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amountsTracker = ServiceLocator.amountsTracker.value
        val placeName = place.trimOrNullIfBlank
        val extraValue = extra.trimOrNullIfBlank
        amountsTracker.deps.logger().log(
            "[AmountsTracker][trackHardIncome] amount=" + amount + ", total=" + total + ", place=" + placeName + ", extra=" + extraValue
        )
        val localStorage = amountsTracker.deps.storage() as LocalStorageImpl
        // The stored balance is total plus amount, so total 100 with amount 30 stores 130. An
        // amount of 3000000000 would store 3000000100 in the Long form and 2147483647 in the Int
        // form.
        val balance = total + amount
        localStorage.hardBalancePref.set(balance)
        // The integer copy is clamped to the Int range
        localStorage.hardBalanceIntPref.set(balance.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        // The event carries the total as received, not the new balance computed above.
        amountsTracker.deps.eventSender().sendValueEvent(
            "hard_income",
            value1 = amount,
            value2 = total,
            extra1 = placeName,
            extra2 = extraValue
        )
    }

    /**
     * Same steps as trackHardIncome, but the amount is subtracted.
     */
    @JvmStatic
    fun trackHardOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amountsTracker = ServiceLocator.amountsTracker.value
        val placeName = place.trimOrNullIfBlank
        val extraValue = extra.trimOrNullIfBlank
        amountsTracker.deps.logger().log(
            "[AmountsTracker][trackHardOutcome] amount=" + amount + ", total=" + total + ", place=" + placeName + ", extra=" + extraValue
        )
        val localStorage = amountsTracker.deps.storage() as LocalStorageImpl
        // Total 100 with amount 30 stores 70. A result below the Int range is clamped to
        // Int.MIN_VALUE in the Int copy.
        val balance = total - amount
        localStorage.hardBalancePref.set(balance)
        // The integer copy is clamped to the Int range
        localStorage.hardBalanceIntPref.set(balance.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        amountsTracker.deps.eventSender().sendValueEvent(
            "hard_outcome",
            value1 = amount,
            value2 = total,
            extra1 = placeName,
            extra2 = extraValue
        )
    }

    /**
     * Mirrors trackHardIncome on the soft balance preferences, with total plus amount stored and
     * the total as received sent in the event.
     */
    @JvmStatic
    fun trackSoftIncome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amountsTracker = ServiceLocator.amountsTracker.value
        val placeName = place.trimOrNullIfBlank
        val extraValue = extra.trimOrNullIfBlank
        amountsTracker.deps.logger().log(
            "[AmountsTracker][trackSoftIncome] amount=" + amount + ", total=" + total + ", place=" + placeName + ", extra=" + extraValue
        )
        val localStorage = amountsTracker.deps.storage() as LocalStorageImpl
        val balance = total + amount
        localStorage.softBalancePref.set(balance)
        // The integer copy is clamped to the Int range
        localStorage.softBalanceIntPref.set(balance.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        amountsTracker.deps.eventSender().sendValueEvent(
            "soft_income",
            value1 = amount,
            value2 = total,
            extra1 = placeName,
            extra2 = extraValue
        )
    }

    /**
     * Mirrors trackHardOutcome on the soft balance preferences, with total minus amount stored.
     */
    @JvmStatic
    fun trackSoftOutcome(amount: Long, total: Long, place: String? = null, extra: String? = null) {
        val amountsTracker = ServiceLocator.amountsTracker.value
        val placeName = place.trimOrNullIfBlank
        val extraValue = extra.trimOrNullIfBlank
        amountsTracker.deps.logger().log(
            "[AmountsTracker][trackSoftOutcome] amount=" + amount + ", total=" + total + ", place=" + placeName + ", extra=" + extraValue
        )
        val localStorage = amountsTracker.deps.storage() as LocalStorageImpl
        val balance = total - amount
        localStorage.softBalancePref.set(balance)
        // The integer copy is clamped to the Int range
        localStorage.softBalanceIntPref.set(balance.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
        amountsTracker.deps.eventSender().sendValueEvent(
            "soft_outcome",
            value1 = amount,
            value2 = total,
            extra1 = placeName,
            extra2 = extraValue
        )
    }

    /**
     * Returns the vip expiry value from the runtime config, or -1 while init is not Done.
     */
    @JvmStatic
    fun getSubscriptionExpirationTimestamp(): Int {
        return if((initializer as SdkInitializerImpl).initState == SayKitInitState.Done) {
            RemoteConfigStore.config.runtime.vip_expire_at
        }
        else -1
    }

    /**
     * Creates a random request id, opens the support page asynchronously with that id, and returns
     * the id at once, before the page has opened.
     */
    @JvmStatic
    fun openSupportPage(extra: String? = null): String {
        val requestId = UUID.randomUUID().toString()
        coroutineScopeLogic.launch {
            supportPage.open(requestId, extra)
        }
        return requestId
    }

    /**
     * A null screen goes through orEmpty before the screen event is tracked.
     */
    @JvmStatic
    fun trackScreen(screen: String?) {
        EventTracker.track("screen", extra1 = screen.orEmpty)
    }

    /**
     * Tracks each name and step pair at most once, going by the persisted list of keys, and
     * numbers the tracked steps with a counter that is also persisted.
     */
    @JvmStatic
    fun trackTutorialStep(name: String?, step: String?) {
        val stepName = name.orEmpty
        val stepValue = step.orEmpty
        // For example, name intro with step 2 gives the key intro_2.
        val stepKey = stepName + "_" + stepValue
        // The list is stored as keys each followed by a comma and a space, so splitting on that
        // separator yields the keys plus a trailing empty entry. Membership here is an exact match
        // against those entries.
        if (!EventTracker.tutorialSteps.split(", ").contains(stepKey)) {
            EventTracker.track(
                "tutorial_step",
                param1 = ++EventTracker.tutorialStepCount,
                extra1 = stepName,
                extra2 = stepValue
            )
            // The key is appended in memory first, then both the list and the counter are
            // persisted, so later sessions skip steps that were already tracked.
            EventTracker.tutorialSteps = EventTracker.tutorialSteps + stepKey + ", "
            KeyValueStore.putString(EventTracker.tutorialStepsKey, EventTracker.tutorialSteps)
            KeyValueStore.putInt(EventTracker.tutorialStepCountKey, EventTracker.tutorialStepCount)
        }
    }

    /**
     * Tracks tutorial_completed at most once, and only while milestones are enabled.
     */
    @JvmStatic
    fun trackTutorialCompleted() {
        if (LevelMilestones.isEnabled) {
            val key = LevelMilestones.tutorialCompletedKey
            // The event is tracked only while the stored int under the key is 0. After that, 1 is
            // written, so later calls skip the event.
            if (KeyValueStore.getInt(key) == 0) {
                LevelMilestones.trackEvent("tutorial_completed")
                KeyValueStore.putInt(key, 1)
            }
        }
    }

    /**
     * A blank or null params string becomes null before the chunk is closed as completed.
     */
    @JvmStatic
    fun trackChunkCompleted(params: String? = null) {
        chunkTracker.trackChunkCompleted(params.trimOrNullIfBlank)
    }

    /**
     * The Map is serialized with the JSON mapper's Gson and MapTypeToken. A null map is passed as
     * null, unlike the item overloads, which send an empty string.
     */
    @JvmStatic
    fun trackChunkCompleted(params: Map<String, Any>? = null) {
        val tracker = chunkTracker
        val json = if (params != null) {
            val jsonMapper = tracker.deps.jsonMapper()
            jsonMapper.deps.gson().toJson(params, MapTypeToken().type)
        } else {
            null
        }
        tracker.trackChunkCompleted(json)
    }

    /**
     * A blank or null params string becomes null before the chunk is closed as failed.
     */
    @JvmStatic
    fun trackChunkFailed(params: String? = null) {
        chunkTracker.trackChunkFailed(params.trimOrNullIfBlank)
    }

    /**
     * Same serialization as the completed Map overload, with null params passed as null.
     */
    @JvmStatic
    fun trackChunkFailed(params: Map<String, Any>? = null) {
        val tracker = chunkTracker
        val json = if (params != null) {
            val jsonMapper = tracker.deps.jsonMapper()
            jsonMapper.deps.gson().toJson(params, MapTypeToken().type)
        } else {
            null
        }
        tracker.trackChunkFailed(json)
    }

    /**
     * A blank or null name or params string becomes null before the chunk is started under the
     * given number.
     */
    @JvmStatic
    fun trackChunkStarted(name: String?, number: Int, params: String? = null) {
        chunkTracker.trackChunkStarted(name.trimOrNullIfBlank, number, params.trimOrNullIfBlank)
    }

    /**
     * The name is trimmed to null when blank, and the params map is serialized with Gson and
     * MapTypeToken, or left as null.
     */
    @JvmStatic
    fun trackChunkStarted(name: String?, number: Int, params: Map<String, Any>? = null) {
        val tracker = chunkTracker
        val chunkName = name.trimOrNullIfBlank
        val json = if (params != null) {
            val jsonMapper = tracker.deps.jsonMapper()
            jsonMapper.deps.gson().toJson(params, MapTypeToken().type)
        } else {
            null
        }
        tracker.trackChunkStarted(chunkName, number, json)
    }

    /**
     * param1 is the startup timer's elapsed time in milliseconds, converted to Int. param2 is the
     * session count read from local storage.
     */
    @JvmStatic
    fun trackApplicationLoaded() {
        EventTracker.track(
            "app_loaded",
            param1 = ServiceLocator.startupTimer.value.elapsed().inWholeMilliseconds.toInt(),
            param2 = (storage as LocalStorageImpl).sessionCount
        )
    }

    /**
     * The name, the JSON and the callback are passed on unchecked. The reply comes back through
     * the callback.
     */
    @JvmStatic
    fun requestLiveServer(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
        coroutineScopeLogic.launch {
            liveRequestsManager.request(name, json, callback)
        }
    }

    /**
     * The migration request runs on the logic scope, with the source version passed on unchecked.
     */
    @JvmStatic
    fun requestConfigMigration(sourceVersion: String?) {
        coroutineScopeLogic.launch {
            remoteConfigManager.requestMigration(sourceVersion)
        }
    }

    /**
     * The place and the extra go to the purchase checker asynchronously, with no trimming here.
     */
    @JvmStatic
    fun trackInAppOffer(place: String?, extra: String?) {
        coroutineScopeLogic.launch {
            purchaseChecker.trackOffer(place, extra)
        }
    }

    /**
     * Each private getter below reads its ServiceLocator entry on every access and caches nothing
     * in SayKit. Several callers cast the result to a concrete implementation class.
     */
    private val coroutineScopeLogic: CoroutineScope
        get() = ServiceLocator.coroutineScopeLogic.value
    private val chunkTracker: ChunkTracker
        get() = ServiceLocator.chunkTracker.value
    private val advertisingId: AdvertisingIdHolder
        get() = ServiceLocator.advertisingId.value
    private val appInfo: AppInfo
        get() = ServiceLocator.appInfo.value
    private val appVersionWithSegment: AppVersionWithSegment
        get() = ServiceLocator.appVersionWithSegment.value
    private val consentManager: ConsentManager
        get() = ServiceLocator.consentManager.value
    private val deviceId: DeviceIdHolder
        get() = ServiceLocator.deviceId.value
    private val deviceInfo: DeviceInfoHolder
        get() = ServiceLocator.deviceInfo.value
    private val experimentDeviceId: ExperimentDeviceIdHolder
        get() = ServiceLocator.experimentDeviceId.value
    private val googlePlaySubscriptions: GooglePlaySubscriptions
        get() = ServiceLocator.googlePlaySubscriptions.value
    private val initializer: SdkInitializer
        get() = ServiceLocator.initializer.value
    private val languageManager: LanguageManager
        get() = ServiceLocator.languageManager.value
    private val liveRequestsManager: LiveRequestsManager
        get() = ServiceLocator.liveRequestsManager.value
    private val localConfig: LocalConfig
        get() = ServiceLocator.localConfig.value
    private val memoryTracker: MemoryTracker
        get() = ServiceLocator.memoryTracker.value
    private val playerId: PlayerIdHolder
        get() = ServiceLocator.playerId.value
    private val powerTracker: PowerTracker
        get() = ServiceLocator.powerTracker.value
    private val purchaseChecker: PurchaseChecker
        get() = ServiceLocator.purchaseChecker.value
    private val remoteConfigManager: RemoteConfigManager
        get() = ServiceLocator.remoteConfigManager.value
    private val sayCatalogueManager: SayCatalogueManager
        get() = ServiceLocator.sayCatalogueManager.value
    private val sdkInfo: SdkInfo
        get() = ServiceLocator.sdkInfo.value
    private val storage: LocalStorage
        get() = ServiceLocator.storage.value
    private val supportPage: SupportPage
        get() = ServiceLocator.supportPage.value

    /**
     * Each setter replaces one stored callback, so a later call overwrites an earlier one, and
     * passing null stores null.
     */
    object Callbacks {

        /**
         * The callback is stored on the initializer, which must be an SdkInitializerImpl.
         */
        @JvmStatic
        fun setInitStateChangedCallback(callback: SayKitInitStateChangedCallback?) {
            (SayKit.initializer as SdkInitializerImpl).initStateChangedCallback = callback
        }

        /**
         * Stores the callback on RemoteConfigStore, replacing any earlier one.
         */
        @JvmStatic
        fun setRemoteConfigUpdatedCallback(callback: SayKitRemoteConfigUpdatedCallback?) {
            RemoteConfigStore.updatedCallback = callback
        }

        /**
         * Stores the callback exactly like the one-argument overload.
         */
        @Deprecated("Use setRemoteConfigUpdatedCallback without needsCallInInit parameter")
        @JvmStatic
        fun setRemoteConfigUpdatedCallback(needsCallInInit: Boolean, callback: SayKitRemoteConfigUpdatedCallback?) {
            RemoteConfigStore.updatedCallback = callback
        }

        /**
         * Stores the callback on the token store. It is the way to learn of a token requested
         * through requestNotificationToken.
         */
        @JvmStatic
        fun setNotificationTokenReceivedCallback(callback: SayKitNotificationTokenReceivedCallback?) {
            NotificationTokenStore.tokenReceivedCallback = callback
        }

        /**
         * The ad callbacks in this object are stored on AdsManager, one slot per event.
         */
        @JvmStatic
        fun setInterstitialDisplayedCallback(callback: SayKitInterstitialDisplayedCallback?) {
            AdsManager.interstitialDisplayedCallback = callback
        }

        @JvmStatic
        fun setInterstitialRevenuePaidCallback(callback: SayKitInterstitialRevenuePaidCallback?) {
            AdsManager.interstitialRevenuePaidCallback = callback
        }

        @JvmStatic
        fun setRewardedDisplayedCallback(callback: SayKitRewardedDisplayedCallback?) {
            AdsManager.rewardedDisplayedCallback = callback
        }

        @JvmStatic
        fun setRewardedRevenuePaidCallback(callback: SayKitRewardedRevenuePaidCallback?) {
            AdsManager.rewardedRevenuePaidCallback = callback
        }

        @JvmStatic
        fun setBannerDisplayedCallback(callback: SayKitBannerDisplayedCallback?) {
            AdsManager.bannerDisplayedCallback = callback
        }

        @JvmStatic
        fun setBannerRevenuePaidCallback(callback: SayKitBannerRevenuePaidCallback?) {
            AdsManager.bannerRevenuePaidCallback = callback
        }

        @JvmStatic
        fun setAdShownCallback(callback: SayKitAdShownCallback?) {
            AdsManager.adShownCallback = callback
        }
    }

    /**
     * Synchronous getters that cast the locator entries to their implementation classes and return
     * their current values.
     */
    object RuntimeInfo {

        /**
         * Returns the same version name as Version.App.Name.getOriginal.
         */
        @JvmStatic
        fun getAppVersion(): String {
            return SayKit.appInfo.version.name
        }

        /**
         * Returns the id held by DeviceIdImpl, which requires the locator's deviceId to be of that
         * class.
         */
        @JvmStatic
        fun getDeviceId(): String {
            return (SayKit.deviceId as DeviceIdImpl).id
        }

        @JvmStatic
        fun getAdvertisingId(): String {
            return (SayKit.advertisingId as AdvertisingIdImpl).id
        }

        @JvmStatic
        fun getDeviceModel(): String {
            return (SayKit.deviceInfo as DeviceInfoImpl).model
        }

        @JvmStatic
        fun getDeviceOs(): String {
            return (SayKit.deviceInfo as DeviceInfoImpl).os
        }

        /**
         * Reads the device's default locale, not the overridden SayKit language. An unrecognized
         * code yields English's code.
         */
        @JvmStatic
        fun getLanguage(): String {
            val language = SayKitLanguage.create(Locale.getDefault().language)
            return (language ?: SayKitLanguage.English).code
        }
    }

    /**
     * Getters for the app's version code, its original and full names, and the SDK's own code and
     * name, all read from the locator.
     */
    object Version {

        object App {

            @JvmStatic
            fun getCode(): Int {
                return SayKit.appInfo.version.code
            }

            object Name {
                @JvmStatic
                fun getOriginal(): String {
                    return SayKit.appInfo.version.name
                }
                @JvmStatic
                fun getFull(): String {
                    // The full name comes from AppVersionWithSegmentImpl and may differ from the
                    // original name that appInfo returns.
                    return (SayKit.appVersionWithSegment as AppVersionWithSegmentImpl).full()
                }
            }
        }

        /**
         * Reads the SDK code and name from SdkInfoImpl.
         */
        object Sdk {

            @JvmStatic
            fun getCode(): Int {
                return (SayKit.sdkInfo as SdkInfoImpl).code
            }

            @JvmStatic
            fun getName(): String {
                return (SayKit.sdkInfo as SdkInfoImpl).name
            }
        }
    }

    /**
     * Debug helpers. Apart from getThermalState, each one only launches its work on the logic
     * scope.
     */
    object Debug {

        /**
         * The logging setting is written to the local config asynchronously.
         */
        @JvmStatic
        fun setLogsEnabled(enabled: Boolean) {
            SayKit.coroutineScopeLogic.launch {
                SayKit.localConfig.setLogsEnabled(enabled)
            }
        }

        /**
         * The mediation debugger is opened from the logic scope through the locator's max SDK
         * manager.
         */
        @JvmStatic
        fun showMediationDebugger() {
            SayKit.coroutineScopeLogic.launch {
                ServiceLocator.maxSdkManager.value.showMediationDebugger()
            }
        }

        /**
         * Unlike overrideLanguage, this calls changeLanguage on the language manager. A null
         * language is ignored.
         */
        @JvmStatic
        fun changeLanguage(language: SayKitLanguage?) {
            if (language == null) return
            SayKit.coroutineScopeLogic.launch {
                SayKit.languageManager.changeLanguage(language)
            }
        }

        /**
         * Returns the thermal state string that PowerTrackerImpl currently holds.
         */
        @JvmStatic
        fun getThermalState(): String {
            return (SayKit.powerTracker as PowerTrackerImpl).thermalState
        }

        /**
         * Passes the level to storage asynchronously.
         */
        @JvmStatic
        fun overrideTrackLevel(level: Int) {
            SayKit.coroutineScopeLogic.launch {
                SayKit.storage.overrideTrackLevel(level)
            }
        }
    }

    /**
     * Groups calls kept outside the main public surface.
     */
    object NonPublic {

        object SayCatalogue {

            /**
             * The catalogue is shown asynchronously, and the outcome is reported through the
             * callback.
             */
            @JvmStatic
            fun show(placement: String?, params: String?, callback: SayKitSayCatalogShownCallback?) {
                SayKit.coroutineScopeLogic.launch {
                    SayKit.sayCatalogueManager.show(placement, params, callback)
                }
            }

            /**
             * The source is passed on unchecked to the catalogue manager on the logic scope.
             */
            @JvmStatic
            fun trackOffer(source: String?) {
                SayKit.coroutineScopeLogic.launch { SayKit.sayCatalogueManager.trackOffer(source) }
            }
        }
    }
}
