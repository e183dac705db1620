/*
 * Gives the whole SDK one place to reach its services. Each service sits in its own Kotlin lazy in
 * ServiceLocator, created on the first read of value and shared after that. ServiceRegistry wraps
 * those lazies in getters that match the narrow interfaces its callers take, so a caller holding
 * the registry triggers creation only when it reads a member. application must be assigned before
 * any lazy that captures it is read. After that, onApplicationAttached loads the stored state and
 * starts the long-running work on the single-threaded logic scope.
 */
package pellevan.saykit.ads

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import pellevan.shared.common.AppInfo
import pellevan.shared.common.CurrentDateTime
import pellevan.shared.util.SharedModule

/** One lazy per service; it holds no logic of its own. */
object ServiceLocator {
    @Volatile
    var attachPending = true
    /**
     * Reading a lazy that uses application before this is assigned throws
     * UninitializedPropertyAccessException. Those lazies are context, pathProvider, advertisingId,
     * memoryInfo, powerTracker and firebaseAnalytics; appInfo needs it only when SharedModule has
     * no application.
     */
    lateinit var application: Application

    /**
     * A single daemon thread named SayKit-logic runs the coroutines of this scope one at a time,
     * and it does not keep the process alive. SupervisorJob keeps one failing child from
     * cancelling the others.
     */
    val coroutineScopeLogic = lazy {
        val thread = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "SayKit-logic").apply { isDaemon = true } }
        CoroutineScope(SupervisorJob() + thread.asCoroutineDispatcher())
    }
    /**
     * The same Lazy object as coroutineScopeLogic, not a second scope.
     */
    val coroutineScope get() = coroutineScopeLogic
    /**
     * Created eagerly, unlike the lazies. Its getters resolve the services on every call.
     */
    val registry = ServiceRegistry()

    /**
     * Kotlin lazy defaults to synchronized mode, so each initializer below runs at most once even
     * when first read from several threads.
     */
    val context = lazy<Context> { application }
    /**
     * Prefers SharedModule's application when it is set, and falls back to this object's
     * application.
     */
    val appInfo = lazy { AppInfo(SharedModule.application ?: application) }
    val pathProvider = lazy { PathProvider(application) }
    val logger = lazy { Logger() }
    val localConfig = lazy { LocalConfig() }
    val currentDuration = lazy { CurrentDuration() }
    val currentDateTime = lazy { CurrentDateTime() }
    /**
     * The timers share the one CurrentDuration instance and create it first if needed.
     */
    val timeDiffer = lazy { TimeDiffer(currentDuration.value) }
    val startupTimer = lazy { StartupTimer(currentDuration.value) }
    val playingTimer = lazy { PlayingTimer(currentDuration.value) }
    val storage = lazy<LocalStorage> { LocalStorageImpl() }
    val eventSender = lazy { EventSender() }
    val sessionIdProvider = lazy { SessionIdProvider() }
    val deviceId = lazy<DeviceIdHolder> { DeviceIdImpl() }
    val advertisingId = lazy<AdvertisingIdHolder> { AdvertisingIdImpl(application) }
    val deviceInfo = lazy<DeviceInfoHolder> { DeviceInfoImpl() }
    val playerId = lazy { PlayerIdHolder() }
    val experimentDeviceId = lazy { ExperimentDeviceIdHolder() }
    val userIdProvider = lazy { UserIdProvider() }
    val countryCodeProvider = lazy { CountryCodeProvider() }
    val sdkInfo = lazy<SdkInfo> { SdkInfoImpl() }
    val appVersionWithSegment = lazy<AppVersionWithSegment> { AppVersionWithSegmentImpl() }
    val memoryInfo = lazy { MemoryInfo(application) }
    val memoryTracker = lazy { MemoryTracker() }
    val powerTracker = lazy<PowerTracker> { PowerTrackerImpl(application) }
    val appStarter = lazy { AppStarterImpl() }
    val activityObserver = lazy { ActivityObserverImpl() }
    val initializer = lazy<SdkInitializer> { SdkInitializerImpl() }
    /**
     * Points at the RemoteConfigStore object itself, so its config is the same one
     * RemoteConfigStore holds.
     */
    val remoteConfigManager = lazy<RemoteConfigManager> { RemoteConfigStore }
    val consentManager = lazy<ConsentManager> { ConsentManagerImpl() }
    val languageManager = lazy<LanguageManager> { LanguageManagerImpl() }
    val localizationManager = lazy { LocalizationManagerImpl() }
    val crashlytics = lazy { CrashlyticsHolder() }
    val crashlyticsHolder get() = crashlytics
    val firebaseAnalytics = lazy { FirebaseAnalyticsHolder(application) }
    val tiktokState = lazy { TikTokState() }
    val chunkTracker = lazy { ChunkTracker() }
    val levelTimer = lazy { LevelTimer() }
    val amountsTracker = lazy { AmountsTracker() }
    val adInterstitialLostTracker = lazy { AdInterstitialLostTracker() }
    val jsonMapper = lazy { JsonMapper() }
    val rateAppManager = lazy { RateAppManager() }
    val purchaseChecker = lazy { PurchaseChecker() }
    val googlePlaySubscriptions = lazy { GooglePlaySubscriptions() }
    val supportPage = lazy { SupportPage() }
    val liveRequestsManager = lazy { LiveRequestsManager() }
    val sayCatalogueManager = lazy { SayCatalogueManager() }
    val appUpdatePopup = lazy<AppUpdatePopup> { AppUpdatePopupImpl() }
    val coroutineContexts = lazy { CoroutineContexts() }
    /**
     * Wraps an existing object, so value always returns that same object.
     */
    internal val maxSdkManager = lazy { MaxSdkManager }
    val adsDependency = lazy { AdsManager }
    val adsConfig = lazy { AdsConfig() }
    val liveUpdatesManager = lazy { LiveUpdatesManager() }
    val adBannerNoFillTracker = lazy { AdBannerNoFillTracker() }
    val bidState = lazy { BidState() }
    val adsOverrides = lazy { AdsOverrides() }
    val gson = lazy { newGson() }
    /**
     * Each controller gets two separate loader instances of the same class, together with the
     * registry.
     */
    internal val nativeLoadController = lazy {
        AdBannerLoadController(AdType.NativeBase, AdType.NativeBidding, NativeBannerLoader(registry), NativeBannerLoader(registry), registry)
    }
    internal val webLoadController = lazy {
        AdBannerLoadController(AdType.BannerBase, AdType.BannerBidding, BannerWebLoader(registry), BannerWebLoader(registry), registry)
    }

    /** Starts what needs the application: stored state, its persistence, and the session's event sending. */
    suspend fun onApplicationAttached() {
        // Loads the stored state first. StorageState.start then runs on the logic scope, and only
        // after that is rateAppShown read under StorageState.lock.
        localConfig.value.load()
        EventTracker.load()
        LevelMilestones.load()
        NotificationTokenStore.load()
        StorageState.start(coroutineScopeLogic.value)
        rateAppManager.value.isShown.value = synchronized(StorageState.lock) { StorageState.rateAppShown }
        // The event sender starts last, so it begins after every load above has run.
        eventSender.value.start(coroutineScopeLogic.value)
    }
}

/**
 * This and the next three interfaces each expose one subset of services; ServiceRegistry
 * implements all four.
 */
interface AppDependencies {
    val logger: Logger
    val context: Context
    val bannerNoFillTracker: AdBannerNoFillTracker
}

interface SdkServices {
    val localStorage: LocalStorage
    val deviceInfo: DeviceInfoHolder
    val clock: PlayingTimer
    val session: SessionIdProvider
}

interface AppUpdateDependencies {
    val logger: Logger
    val eventSink: EventSender
    val popupProvider: AppUpdatePopup
    val resources: LocalizationManagerImpl
}

interface BannerDependencies {
    val logger: Logger
    val tracker: EventSender
    val gson: Gson
    val bidState: BidState
    fun runOn(block: suspend CoroutineScope.() -> Unit): Job
}

/** Every `deps` and `dependencies` of the SDK: each dependency in the form its callers use. */
class ServiceRegistry : AppDependencies, SdkServices, AppUpdateDependencies, BannerDependencies {
    override val logger get() = ServiceLocator.logger.value
    override val context get() = ServiceLocator.context.value
    override val bannerNoFillTracker get() = ServiceLocator.adBannerNoFillTracker.value
    override val localStorage get() = ServiceLocator.storage.value
    override val deviceInfo get() = ServiceLocator.deviceInfo.value
    override val clock get() = ServiceLocator.playingTimer.value
    override val session get() = ServiceLocator.sessionIdProvider.value
    /**
     * eventSink, tracker, eventSender() and analytics() all return the same EventSender instance.
     */
    override val eventSink get() = ServiceLocator.eventSender.value
    override val popupProvider get() = ServiceLocator.appUpdatePopup.value
    override val resources get() = ServiceLocator.localizationManager.value
    override val tracker get() = ServiceLocator.eventSender.value
    override val gson get() = ServiceLocator.gson.value
    override val bidState get() = ServiceLocator.bidState.value
    override fun runOn(block: suspend CoroutineScope.() -> Unit): Job = launchJob(block = block)
    val remoteConfigManager get() = ServiceLocator.remoteConfigManager.value
    val timeDiffer get() = ServiceLocator.timeDiffer.value
    val currentDuration get() = ServiceLocator.currentDuration.value
    val scope get() = ServiceLocator.coroutineScope.value
    val coroutineContexts get() = ServiceLocator.coroutineContexts.value

    fun logger() = ServiceLocator.logger.value
    /**
     * The cast holds because the storage lazy always builds a LocalStorageImpl; storage() below
     * returns that same object.
     */
    fun consentState() = (ServiceLocator.storage.value as LocalStorageImpl).consentState()
    fun eventSender() = ServiceLocator.eventSender.value
    fun analytics() = ServiceLocator.eventSender.value
    fun storage() = ServiceLocator.storage.value
    fun levelTimer() = ServiceLocator.levelTimer.value
    fun playingTimer() = ServiceLocator.playingTimer.value
    fun interstitialLostTracker() = ServiceLocator.adInterstitialLostTracker.value
    /**
     * tiktok() and tiktokStateHolder() return the same TikTokState.
     */
    fun tiktok() = ServiceLocator.tiktokState.value
    fun tiktokStateHolder() = ServiceLocator.tiktokState.value
    fun jsonMapper() = ServiceLocator.jsonMapper.value
    fun gson() = ServiceLocator.gson.value
    fun coroutineScope() = ServiceLocator.coroutineScopeLogic.value
    fun adsOverrides() = ServiceLocator.adsOverrides.value
    internal fun nativeLoader() = ServiceLocator.nativeLoadController.value
    internal fun bannerLoader() = ServiceLocator.webLoadController.value
}
