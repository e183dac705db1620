/*
 * Base services of the SDK: a log gated by a stored flag, persistent key/value storage on one
 * SharedPreferences file with typed Pref wrappers, the level, balance, session and consent fields
 * of LocalStorageImpl built on them, monotonic timers, and the HTTP client for the backend.
 * KeyValueStore opens its preferences lazily from ServiceLocator.application on first use, so the
 * application must be set before any stored value is read. The timers take one shared
 * CurrentDuration, so their Durations share an origin and can be subtracted. StorageState must be
 * started to load its flag and to persist it whenever updates emits; launchJob and openPage move
 * work onto the logic scope and the main thread.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds

/** The SDK's log, written to logcat only while logs are enabled in LocalConfig. */
class Logger {
    /**
     * Read on each call, so turning logs on or off takes effect at the next message.
     */
    private val enabled get() = ServiceLocator.localConfig.value.logsEnabled

    fun log(message: String) { if (enabled) Log.i(TAG, message) }
    fun debug(message: String) { if (enabled) Log.d(TAG, message) }
    fun warning(message: String) { if (enabled) Log.w(TAG, message) }
    /**
     * Same as warning.
     */
    fun warn(message: String) = warning(message)

    private companion object { const val TAG = "SayKit" }
}

/** Settings kept on the device only. */
class LocalConfig {
    @Volatile
    var logsEnabled: Boolean = false
        private set

    fun load() { logsEnabled = KeyValueStore.getBoolean(LOGS_KEY) }

    /**
     * Memory changes first, then the stored value follows through an asynchronous apply.
     */
    fun setLogsEnabled(enabled: Boolean) {
        logsEnabled = enabled
        KeyValueStore.putBoolean(LOGS_KEY, enabled)
    }

    private companion object { const val LOGS_KEY = "SAYKIT_LOGS_ENABLED" }
}

/** Launches the block on the logic scope, the one background thread where state changes are serialized. */
fun launchJob(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    ServiceLocator.coroutineScopeLogic.value.launch(context, block = block)

object TimeUtils {
    // Wall-clock time, truncated to whole seconds.
    fun currentSeconds(): Long = System.currentTimeMillis() / 1000
}

/** Monotonic time since the SDK was loaded. */
class CurrentDuration {
    /**
     * Fixed at construction; nanoTime is monotonic, so the value is not moved by changes to the
     * device clock.
     */
    private val origin = System.nanoTime()
    val value: Duration get() = (System.nanoTime() - origin).nanoseconds
}

class TimeDiffer(private val currentDuration: CurrentDuration) {
    /**
     * start must come from the same CurrentDuration, or the difference has no meaning.
     */
    fun getDiff(start: Duration): Duration = currentDuration.value - start
}

/** Time since the first attach. */
class StartupTimer(private val currentDuration: CurrentDuration) {
    /**
     * Captured when the timer is built.
     */
    private val startedAt = currentDuration.value
    fun elapsed(): Duration = currentDuration.value - startedAt
}

/** Foreground play time: it runs only while an activity is resumed. */
class PlayingTimer(private val currentDuration: CurrentDuration) {
    var total: Duration = Duration.ZERO
        private set
    private var resumedAt: Duration? = null

    /**
     * Adds the span since resumedAt and moves resumedAt to now, so the next call does not count it
     * twice: resumed at 10s and updated at 15s adds 5 and sets resumedAt to 15s; a pause at 18s
     * adds 3 more, for 8s. While paused this does nothing.
     */
    @Synchronized
    fun update() {
        val start = resumedAt ?: return
        val now = currentDuration.value
        total += now - start
        resumedAt = now
    }

    fun refresh() = update()

    /**
     * Counts only up to the last update, pause or refresh, so call refresh first to get a current
     * figure.
     */
    val elapsed: Duration get() = total

    @Synchronized
    fun resume() {
        // A repeated resume keeps the first start, so no running time is dropped.
        if (resumedAt == null) resumedAt = currentDuration.value
    }

    @Synchronized
    fun pause() {
        // Counts the running span before clearing resumedAt; clearing first would lose it.
        update()
        resumedAt = null
    }
}

class PathProvider(context: Context) {
    /**
     * The app's private files directory.
     */
    val dir: File = context.filesDir
}

/** The SDK's persistent key/value pairs, on one SharedPreferences file. */
object KeyValueStore {
    /**
     * Lazy, so the object can load before the application is set; the first read or write needs
     * ServiceLocator.application.
     */
    private val prefs by lazy { ServiceLocator.application.getSharedPreferences("saykit", Context.MODE_PRIVATE) }

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)
    /**
     * apply writes to disk in the background, while reads in this process see the new value at
     * once.
     */
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getLong(key: String, default: Long = 0): Long = prefs.getLong(key, default)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    /**
     * Null when the key was never stored.
     */
    fun getString(key: String): String? = prefs.getString(key, null)
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun contains(key: String): Boolean = prefs.contains(key)
}

/** One stored value; set writes through KeyValueStore. */
class Pref<T>(private val key: String, private val read: (String) -> T, private val write: (String, T) -> Unit) {
    fun get(): T = read(key)
    fun set(value: T) = write(key, value)

    companion object {
        // An absent int or long reads as 0.
        fun int(key: String) = Pref(key, { KeyValueStore.getInt(it) }, KeyValueStore::putInt)
        fun long(key: String) = Pref(key, { KeyValueStore.getLong(it) }, KeyValueStore::putLong)
        fun boolean(key: String) = Pref(key, KeyValueStore::getBoolean, KeyValueStore::putBoolean)
        fun string(key: String) = Pref(key, KeyValueStore::getString, KeyValueStore::putString)
        // Stored as whole milliseconds, so smaller parts are cut off: 1.5 ms is stored and read
        // back as 1 ms.
        fun duration(key: String) = Pref(key, { KeyValueStore.getLong(it).milliseconds }, { k, v -> KeyValueStore.putLong(k, v.inWholeMilliseconds) })
    }
}

interface LocalStorage {
    fun enablePremium()
    fun disablePremium()
    fun overrideTrackLevel(level: Int)
}

/**
 * timestamp is whatever Int the caller stored; nothing here checks it.
 */
class ConsentState(val accepted: Boolean, val timestamp: Int)

class LocalStorageImpl : LocalStorage {
    val levelStageNumberPref = Pref.int("SAYKIT_LEVEL_STAGE_NUMBER")
    val levelStageStartPref = Pref.duration("SAYKIT_LEVEL_STAGE_START")
    val levelExtraTagPref = Pref.string("SAYKIT_LEVEL_EXTRA_TAG")
    val levelExtraStartPref = Pref.duration("SAYKIT_LEVEL_EXTRA_START")
    val levelStartPref = Pref.duration("SAYKIT_LEVEL_START")
    val hardBalancePref = Pref.long("SAYKIT_HARD_BALANCE")
    val hardBalanceIntPref = Pref.int("SAYKIT_HARD_BALANCE_INT")
    val softBalancePref = Pref.long("SAYKIT_SOFT_BALANCE")
    val softBalanceIntPref = Pref.int("SAYKIT_SOFT_BALANCE_INT")
    private val currentLevelPref = Pref.int("SAYKIT_CURRENT_LEVEL")
    private val trackLevelOverridePref = Pref.int("SAYKIT_TRACK_LEVEL_OVERRIDE")
    private val premiumPref = Pref.boolean("SAYKIT_PREMIUM")
    private val sessionNumberPref = Pref.int("SAYKIT_SESSION_NUMBER")
    private val impressionsPref = Pref.int("SAYKIT_IMPRESSIONS")
    private val consentAcceptedPref = Pref.boolean("SAYKIT_CONSENT_ACCEPTED")
    private val consentTimestampPref = Pref.int("SAYKIT_CONSENT_TIMESTAMP")

    var currentLevel: Int
        get() = currentLevelPref.get()
        set(value) = currentLevelPref.set(value)

    /** The level that events report: the debug override when one is set, else the current level. */
    val trackLevel: Int
        get() = if (KeyValueStore.contains("SAYKIT_TRACK_LEVEL_OVERRIDE")) trackLevelOverridePref.get() else currentLevel

    /**
     * Once stored, the key exists, and trackLevel reports this level in place of currentLevel.
     */
    override fun overrideTrackLevel(level: Int) = trackLevelOverridePref.set(level)

    fun isPremium(): Boolean = premiumPref.get()
    override fun enablePremium() = premiumPref.set(true)
    override fun disablePremium() = premiumPref.set(false)

    /**
     * Null until a session number has been stored, so "never counted" and 0 can be told apart.
     */
    val sessionNumber: Int?
        get() = if (KeyValueStore.contains("SAYKIT_SESSION_NUMBER")) sessionNumberPref.get() else null
    val defaultSessionNumber = 0
    val sessionCount: Int get() = sessionNumber ?: defaultSessionNumber

    /**
     * The first call stores 1, since an absent number counts as 0.
     */
    fun countSession() = sessionNumberPref.set(sessionCount + 1)

    var impressions: Int
        get() = impressionsPref.get()
        set(value) = impressionsPref.set(value)

    /** Milliseconds of the last remote config request, or null before the first one. */
    @Volatile
    var ping: Int? = null
    /**
     * The value used when ping is still null.
     */
    val defaultPing = -1

    fun consentState() = ConsentState(consentAcceptedPref.get(), consentTimestampPref.get())

    /**
     * Two separate writes, one per field.
     */
    fun setConsent(state: ConsentState) {
        consentAcceptedPref.set(state.accepted)
        consentTimestampPref.set(state.timestamp)
    }
}

/** Shared persisted flags; updates are collected on the logic scope and persist them. */
object StorageState {
    /**
     * Guards rateAppShown between the thread that changes it and the collector that persists it.
     */
    val lock = Any()
    var rateAppShown = false
    /**
     * One buffer slot with DROP_OLDEST means tryEmit never fails and a burst of updates collapses
     * into one write; since the write reads the latest flag under the lock, the collapsed updates
     * lose nothing.
     */
    val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    private const val RATE_APP_SHOWN_KEY = "SAYKIT_RATE_APP_SHOWN"

    fun start(scope: CoroutineScope) {
        // Loaded before the collector starts, so no write can store the default over the saved
        // value.
        synchronized(lock) { rateAppShown = KeyValueStore.getBoolean(RATE_APP_SHOWN_KEY) }
        scope.launch {
            updates.collect { KeyValueStore.putBoolean(RATE_APP_SHOWN_KEY, synchronized(lock) { rateAppShown }) }
        }
    }
}

/** The one HTTP client of the SDK's backend; every call runs off the main thread. */
object BackendClient {
    /**
     * Volatile since it is set once and read from IO threads; while null, every request fails with
     * an IOException from baseUrl.
     */
    @Volatile
    var config: SayKitConfig? = null

    val baseUrl: String get() = config?.serverUrl?.trimEnd('/') ?: throw IOException("SayKit is not initialized")

    suspend fun get(path: String): String = request("GET", path, null)

    suspend fun post(path: String, body: String): String = request("POST", path, body)

    /**
     * Runs the blocking connection on the IO dispatcher, so callers may call from any thread, the
     * main thread included.
     */
    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Timeouts raise SocketTimeoutException, an IOException, so callers that catch
            // IOException treat a timeout like any network failure.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray encodes the body as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // A non-2xx status becomes an IOException whose message has the method, path and code;
            // the error body is not read.
            if (code !in 200..299) throw IOException("$method $path answered $code")
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on both success and failure.
            connection.disconnect()
        }
    }
}

/** Opens a page with ACTION_VIEW on the current activity; false when there is none. */
suspend fun openPage(url: String): Boolean = withContext(Dispatchers.Main) {
    // With no current activity nothing is started and the result is false.
    val activity: Activity = ServiceLocator.activityObserver.value.activity ?: return@withContext false
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    true
}
