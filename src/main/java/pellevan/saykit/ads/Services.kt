/*
 * Covers SDK start-up, activity tracking, consent, ids, device readings and wrappers around
 * third-party SDKs. initIfNeeded runs a fixed start-up order: it sets the backend config, loads
 * and then fetches the remote config, and starts Facebook and TikTok. It then shows the consent
 * popup, initializes MaxSdkManager with the ads settings, and may launch the update popup.
 * ActivityObserverImpl keeps the current activity, which the consent popup needs, and resumes or
 * pauses the playing timer as activities resume and pause. Most ids and tokens are kept in
 * KeyValueStore, so they outlive the process.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.tiktok.TikTokBusinessSdk
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitConfig
import pellevan.saykit.SayKitInitState
import pellevan.saykit.SayKitInitStateChangedCallback
import pellevan.saykit.SayKitNotificationTokenReceivedCallback

// --- Start ---

interface SdkInitializer {
    suspend fun initIfNeeded(config: SayKitConfig, environmentParams: String?, startedAt: Duration)
}

interface TikTokOwner {
    val dependencies: ServiceRegistry
}

class SdkInitializerImpl : SdkInitializer, TikTokOwner {
    override val dependencies get() = ServiceLocator.registry

    /**
     * Only changeState writes this; the volatile field lets other threads read the latest state.
     */
    @Volatile
    var initState = SayKitInitState.NotInitialized
        private set
    var initStateChangedCallback: SayKitInitStateChangedCallback? = null

    /**
     * The callback runs synchronously on the thread that calls initIfNeeded, after the state is
     * stored and logged.
     */
    private fun changeState(state: SayKitInitState) {
        initState = state
        dependencies.logger.log("[SdkInitializer] state=$state")
        initStateChangedCallback?.onInitStateChanged(state)
    }

    override suspend fun initIfNeeded(config: SayKitConfig, environmentParams: String?, startedAt: Duration) {
        // Any later call returns at once, including one made while initialization is still
        // running.
        if (initState != SayKitInitState.NotInitialized) return
        changeState(SayKitInitState.Initializing)
        // This must come before update, which returns false while BackendClient.config is null.
        BackendClient.config = config
        // The stored config is loaded before the fetch, so if the fetch fails, the stored settings
        // of this version feed the steps below. The result of update is ignored.
        RemoteConfigStore.load()
        RemoteConfigStore.update()
        FacebookLogger.initialize(dependencies.context)
        TikTokInitializer(this).initialize()
        (ServiceLocator.consentManager.value as ConsentManagerImpl).showPopupIfNeeded()
        // Read after update, so a fresh fetch takes priority over the stored file.
        val ads = RemoteConfigStore.config.ads_settings
        MaxSdkManager.initialize(
            ads.banner_leader_id, ads.banner_leader_ids, ads.banner_id, ads.banner_ids,
            ads.interstitial_id, ads.interstitial_ids, ads.rewarded_id, ads.rewarded_ids,
        )
        // For example, min_version_code 120 with app code 118 launches the popup on the logic
        // scope. Initialization does not wait for it; the default of 0 launches it only for a
        // negative version code.
        if (RemoteConfigStore.config.runtime.min_version_code > ServiceLocator.appInfo.value.version.code) {
            dependencies.scope.launch { AppUpdatePopupShower(dependencies).showPopup() }
        }
        changeState(SayKitInitState.Done)
        // The time is measured from the caller's startedAt and sent after the state reaches Done.
        val initTime = dependencies.currentDuration.value - startedAt
        dependencies.eventSender().sendEvent("sk_init", param1 = initTime.inWholeMilliseconds.toInt(), extra1 = environmentParams)
    }
}

/** Counts the session on the first attach. */
class AppStarterImpl {
    /**
     * Each call counts one more session.
     */
    fun start() = (ServiceLocator.storage.value as LocalStorageImpl).countSession()
}

/** Keeps the current activity weakly and runs the playing timer while an activity is resumed. */
class ActivityObserverImpl : Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference, so this observer does not keep an activity alive after it is gone.
     */
    private var current = WeakReference<Activity>(null)
    /**
     * Makes sure the callbacks are registered once, however many times setActivity runs.
     */
    private var registered = false

    val activity: Activity? get() = current.get()

    fun setActivity(activity: Activity) {
        current = WeakReference(activity)
        if (!registered) {
            registered = true
            activity.application.registerActivityLifecycleCallbacks(this)
        }
        // An activity that attaches after its onResume starts the playing timer now.
        if ((activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            ServiceLocator.playingTimer.value.resume()
        }
    }

    /**
     * The resumed activity becomes current, so the consent popup uses the activity on screen.
     */
    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        ServiceLocator.playingTimer.value.resume()
    }

    /**
     * Any paused activity pauses the timer. When one activity replaces another, the old one pauses
     * before the new one resumes, so the timer stops only briefly.
     */
    override fun onActivityPaused(activity: Activity) = ServiceLocator.playingTimer.value.pause()

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the current one, so a newer activity's
        // reference survives.
        if (current.get() === activity) current = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

// --- Consent ---

interface ConsentManager {
    suspend fun revokeConsent()
}

class ConsentManagerImpl : ConsentManager {
    val deps get() = ServiceLocator.registry

    fun gdprConfig() = RemoteConfigStore.config.gdpr

    /** GDPR applies and the stored consent is missing or older than the current terms. */
    fun needsConsent(): Boolean {
        val gdpr = gdprConfig()
        if (!RemoteConfigStore.gdprEnabled || !gdpr.published || gdpr.gdprTimestamp <= 0) return false
        val state = deps.consentState()
        // For example, with gdprTimestamp 500, an acceptance stored at 600 needs nothing, while
        // one at 400 needs consent again. A revoked state (false, 0) also needs consent.
        return !(state.accepted && gdpr.gdprTimestamp <= state.timestamp)
    }

    fun accept() {
        (deps.storage() as LocalStorageImpl).setConsent(ConsentState(true, TimeUtils.currentSeconds().toInt()))
        deps.eventSender().sendEvent("gdpr_accept")
    }

    override suspend fun revokeConsent() {
        (deps.storage() as LocalStorageImpl).setConsent(ConsentState(false, 0))
        deps.eventSender().sendEvent("gdpr_revoke")
    }

    /** Shows the consent popup on the current activity; its button is the one place where consent is given. */
    suspend fun showPopupIfNeeded() {
        if (!needsConsent()) return
        val texts = ServiceLocator.localizationManager.value
        // With no current activity, nothing is shown and consent stays missing until a later call.
        withContext(Dispatchers.Main) {
            val activity = ServiceLocator.activityObserver.value.activity ?: return@withContext
            AlertDialog.Builder(activity)
                .setTitle(texts["sk_gdpr_title"])
                .setMessage(texts["sk_gdpr_text"])
                .setCancelable(false)
                .setPositiveButton(texts["sk_gdpr_accept"]) { _, _ -> launchJob { accept() } }
                .show()
        }
    }
}

// --- Ids and versions ---

interface DeviceIdHolder {
    val id: String
}

class DeviceIdImpl : DeviceIdHolder {
    /**
     * Generated once and stored, so later processes read the same id; lazy caches it for this
     * process.
     */
    override val id: String by lazy {
        KeyValueStore.getString(KEY) ?: UUID.randomUUID().toString().also { KeyValueStore.putString(KEY, it) }
    }

    private companion object { const val KEY = "SAYKIT_DEVICE_ID" }
}

interface AdvertisingIdHolder {
    val id: String
}

class AdvertisingIdImpl(context: Context) : AdvertisingIdHolder {
    /**
     * The Play services lookup blocks and must not run on the main thread; a null id becomes an
     * empty string.
     */
    override val id: String by lazy { AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: "" }
}

/** An id the game sets; stored, and carried in every event. */
open class StoredId(private val key: String) {
    /**
     * Read from KeyValueStore on every access, with no cache.
     */
    val value: String? get() = KeyValueStore.getString(key)
    fun set(value: String?) = KeyValueStore.putString(key, value)
}

class PlayerIdHolder : StoredId("SAYKIT_PLAYER_ID")

class ExperimentDeviceIdHolder : StoredId("SAYKIT_EXPERIMENT_DEVICE_ID")

interface DeviceInfoHolder {
    fun id(): String
}

class DeviceInfoImpl : DeviceInfoHolder {
    /**
     * Both values are captured once, when the object is built.
     */
    val model: String = Build.MODEL
    val os: String = "Android " + Build.VERSION.RELEASE
    override fun id() = ServiceLocator.deviceId.value.id
}

interface SdkInfo

class SdkInfoImpl : SdkInfo {
    val code = 100
    val name = "1.0.0"
}

interface AppVersionWithSegment

class AppVersionWithSegmentImpl : AppVersionWithSegment {
    /** The app version name, with the config's segment after a dash when there is one. */
    fun full(): String {
        val name = ServiceLocator.appInfo.value.version.name
        val segment = RemoteConfigStore.config.runtime.segment
        // For example, name "1.4.0" with segment "b" gives "1.4.0-b"; a blank segment gives
        // "1.4.0".
        return if (segment.isBlank()) name else "$name-$segment"
    }
}

class UserIdProvider {
    /**
     * The user id is the device id.
     */
    val userId: String get() = ServiceLocator.deviceId.value.id
}

class CountryCodeProvider {
    @Volatile
    var countryCode: String? = null
        private set

    fun setCountryCode(code: String?) { countryCode = code }
}

class SessionIdProvider {
    /**
     * One random id per instance; since the lazy keeps a single instance, it stays fixed for the
     * process, and both methods below return it.
     */
    private val id = UUID.randomUUID().toString()
    fun sessionId() = id
    fun current() = id
}

// --- Device ---

class Ram(val total: Long, val available: Long)

class SystemInfo(private val context: Context) {
    fun calculateRam(): Ram {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return Ram(info.totalMem, info.availMem)
    }
}

class Platform(context: Context) {
    val systemInfo = SystemInfo(context)
}

class MemoryInfo(context: Context) {
    val platform = Platform(context)

    /** Available memory in MiB. */
    fun freeMemory(): Int = (platform.systemInfo.calculateRam().available / 1048576).toInt()
}

class MemoryTracker {
    fun trackAvailableMemory() {
        val ram = ServiceLocator.memoryInfo.value.platform.systemInfo.calculateRam()
        // param1 is the available memory and param2 the total, both in MiB and truncated.
        ServiceLocator.eventSender.value.sendEvent(
            "available_memory",
            param1 = (ram.available / 1048576).toInt(),
            param2 = (ram.total / 1048576).toInt(),
        )
    }
}

interface PowerTracker

class PowerTrackerImpl(private val context: Context) : PowerTracker {
    val thermalState: String
        get() {
            // currentThermalStatus exists only from API 29, so older devices report "unknown".
            if (Build.VERSION.SDK_INT < 29) return "unknown"
            return when ((context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "none"
                PowerManager.THERMAL_STATUS_LIGHT -> "light"
                PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
                PowerManager.THERMAL_STATUS_SEVERE -> "severe"
                PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
                PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
                else -> "unknown"
            }
        }
}

// --- Third parties ---

class CrashlyticsHolder {
    /**
     * The Crashlytics instance is fetched when the holder is built, which happens on the first
     * read of its lazy.
     */
    val client: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
    val crashlytics get() = client
}

class FirebaseAnalyticsHolder(context: Context) {
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
}

class FacebookEventsLogger(val appEventsLogger: AppEventsLogger) {
    /**
     * AppEventsLogger takes the value to sum as a double, so the float is widened.
     */
    fun logEvent(name: String, valueToSum: Float, params: Bundle?) = appEventsLogger.logEvent(name, valueToSum.toDouble(), params)
}

object FacebookLogger {
    private var facebookLogger: FacebookEventsLogger? = null

    val isInitialized: Boolean get() = FacebookSdk.isInitialized()

    fun initialize(context: Context) {
        if (!isInitialized) FacebookSdk.sdkInitialize(context)
    }

    /**
     * Synchronized, so concurrent first calls still create just one logger.
     */
    @Synchronized
    fun logger(): FacebookEventsLogger =
        facebookLogger ?: FacebookEventsLogger(AppEventsLogger.newLogger(ServiceLocator.context.value)).also { facebookLogger = it }

    /** Paid ad revenue as Facebook's ad impression event, once the SDK is started. */
    fun logPaidAdRevenue(revenue: Float, networkName: String?, adUnitId: String, adFormat: String) {
        // Revenue that arrives before the Facebook SDK is started is dropped, not queued.
        if (!isInitialized) return
        val params = Bundle().apply {
            // The currency is always USD, and the revenue goes in as the event's value to sum.
            putString("currency", "USD")
            putString("network_name", networkName)
            putString("ad_unit_id", adUnitId)
            putString("ad_format", adFormat)
        }
        logger().logEvent("AdImpression", revenue, params)
    }
}

typealias FacebookAnalyticsHolder = FacebookLogger

object NotificationTokenStore {
    @Volatile
    var token: String? = null
        private set
    var tokenReceivedCallback: SayKitNotificationTokenReceivedCallback? = null

    private const val KEY = "SAYKIT_NOTIFICATION_TOKEN"

    fun load() { token = KeyValueStore.getString(KEY) }

    /** Asks the messaging service for the token, keeps it, then tells the game. */
    suspend fun requestToken() {
        // The listener is registered on the main thread, and the coroutine suspends until the task
        // completes. A failed task gives null, which returns with the stored token and callback
        // untouched.
        val received = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<String?> { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    continuation.resume(if (task.isSuccessful) task.result else null)
                }
            }
        } ?: return
        // The token is kept in memory and in KeyValueStore first, so the game sees it already
        // persisted when the callback runs.
        token = received
        KeyValueStore.putString(KEY, received)
        tokenReceivedCallback?.onTokenReceived(received)
    }
}

class TikTokState {
    val dependencies get() = ServiceLocator.registry
    /**
     * Both flags are volatile, so a write on one thread is seen by others.
     */
    @Volatile
    var isInitialized = false
    @Volatile
    var isEnabled = false
}

class CoroutineContexts {
    /**
     * Always the main dispatcher.
     */
    fun dispatcher(): CoroutineContext = Dispatchers.Main
}

/** Starts the TikTok SDK with the built config; from then on TikTok events are sent. */
class TikTokSdkStartBlock(
    private val config: TikTokBusinessSdk.TTConfig,
    private val state: TikTokState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * isEnabled becomes true only after both SDK calls return; if either throws, it stays false.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        TikTokBusinessSdk.initializeSdk(config)
        TikTokBusinessSdk.startTrack()
        state.isEnabled = true
        state.dependencies.logger.log("[TikTok] started")
    }
}
