/*
 * Queues analytics event records in memory and posts them in batches to the backend's /events
 * path. Every public send funnels into record, which stamps the event with time, session, device,
 * player and experiment ids and the reported level, then appends it to the queue under the queue's
 * monitor. flush takes the whole queue under a mutex, posts it as one JSON array, and on an
 * IOException puts it back at the front. start must be called for flushing to happen: it
 * subscribes flush to ticks and launches a PeriodicEmitter built with a 3-second duration.
 * EventTracker and GameAnalytics reach the sender through ServiceLocator on each call.
 */
package pellevan.saykit.ads

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pellevan.shared.util.orEmpty

/**
 * Anything whose ticks flow drives work; the EventSender makes each tick a flush.
 */
interface TickSource {
    val ticks: MutableSharedFlow<Unit>
}

/**
 * Builds every event record and queues it. The queue is sent to the backend on every tick; a batch
 * whose send fails stays queued for the next tick.
 */
class EventSender : TickSource {
    /**
     * No replay and no buffer: an emit with no collector is dropped, and with a collector it
     * suspends until that collector takes the tick, so ticks during a slow flush wait rather than
     * pile up.
     */
    override val ticks = MutableSharedFlow<Unit>()
    /**
     * Guarded by synchronized(queue) in both record and flush, because events may be recorded from
     * any thread while a flush runs.
     */
    private val queue = mutableListOf<JsonObject>()
    /**
     * Serializes flushes, so two ticks cannot post overlapping batches.
     */
    private val sending = Mutex()

    /**
     * The Int params are widened to Long so that every entry point builds the same record; unset
     * params go out as 0 and unset strings as JSON null.
     */
    fun sendEvent(
        name: String?,
        param1: Int = 0,
        param2: Int = 0,
        param3: Int = 0,
        param4: Int = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) = record(name, param1.toLong(), param2.toLong(), param3.toLong(), param4.toLong(), extra1, extra2, tag)

    /**
     * Same record as sendEvent with param4 fixed at 0.
     */
    fun sendValueEvent(
        name: String?,
        value1: Long = 0,
        value2: Long = 0,
        value3: Long = 0,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) = record(name, value1, value2, value3, 0, extra1, extra2, tag)

    /**
     * Maps totalTime, duration and noFillTime onto param1 to param3, json onto extra1 and
     * mediationPlacement onto extra2; param4 is 0 and the tag is null.
     */
    fun sendGameAnalyticsEvent(
        eventId: String,
        totalTime: Int = 0,
        duration: Int = 0,
        noFillTime: Int = 0,
        json: String = "",
        mediationPlacement: String = "",
    ) = record(eventId, totalTime.toLong(), duration.toLong(), noFillTime.toLong(), 0, json, mediationPlacement, null)

    fun logError(name: String, message: String?, type: String?) = sendEvent(name, extra1 = message, extra2 = type)

    fun track(name: String, text: String?) = sendEvent(name, extra1 = text)

    /**
     * Builds one flat JSON object; addProperty with a null string stores JSON null, so every key
     * is present in every event.
     */
    private fun record(name: String?, p1: Long, p2: Long, p3: Long, p4: Long, extra1: String?, extra2: String?, tag: String?) {
        // The cast requires storage to be a LocalStorageImpl, since trackLevel is read from it;
        // any other LocalStorage makes it throw.
        val storage = ServiceLocator.storage.value as LocalStorageImpl
        val event = JsonObject().apply {
            addProperty("name", name)
            addProperty("param1", p1)
            addProperty("param2", p2)
            addProperty("param3", p3)
            addProperty("param4", p4)
            addProperty("extra1", extra1)
            addProperty("extra2", extra2)
            addProperty("tag", tag)
            // Wall-clock time in whole seconds, not the monotonic SDK time.
            addProperty("time", TimeUtils.currentSeconds())
            addProperty("session", ServiceLocator.sessionIdProvider.value.sessionId())
            addProperty("device_id", ServiceLocator.deviceId.value.id)
            addProperty("player_id", ServiceLocator.playerId.value.value)
            addProperty("experiment_device_id", ServiceLocator.experimentDeviceId.value.value)
            addProperty("level", storage.trackLevel)
        }
        ServiceLocator.logger.value.log("[EventSender] $event")
        synchronized(queue) { queue.add(event) }
    }

    /**
     * Sends the queued events, one send at a time, so a flush returns only after the events queued
     * before it were sent; on failure they stay queued, ahead of any newer ones.
     */
    suspend fun flush(): Boolean = sending.withLock {
        // Taking and clearing the queue in one locked step means events recorded during the post
        // land in the fresh queue and are neither lost nor sent twice.
        val batch = synchronized(queue) { queue.toList().also { queue.clear() } }
        // An empty queue counts as success and makes no request.
        if (batch.isEmpty()) return@withLock true
        try {
            BackendClient.post("/events", JsonArray().apply { batch.forEach(::add) }.toString())
            true
        } catch (e: IOException) {
            ServiceLocator.logger.value.warning("[EventSender][flush] ${e.message}")
            // Index 0 restores the batch ahead of newer events, keeping order: batch [a, b] fails
            // while c was recorded, and the queue becomes [a, b, c].
            synchronized(queue) { queue.addAll(0, batch) }
            false
        }
    }

    fun start(scope: CoroutineScope) {
        // UNDISPATCHED runs the collector up to its subscription before launch returns, so it is
        // already listening when the emitter below starts.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { ticks.collect { flush() } }
        scope.launch { PeriodicEmitter(this@EventSender, 3.seconds).emitPeriodically() }
    }

    companion object {
        fun send(eventSink: EventSender, type: String) = eventSink.sendEvent(type)
    }
}

/** How often an ad kind was offered at each place during this run. */
class OfferState {
    /**
     * Counts are per place name, only in memory, so they start from zero on each run.
     */
    val counts = HashMap<String, Int>()
}

object EventTracker {
    /**
     * Looked up on every access, so it follows whatever sender ServiceLocator holds at that time.
     */
    private val sender get() = ServiceLocator.eventSender.value

    val interstitialOffers = OfferState()
    val rewardedOffers = OfferState()
    var tutorialSteps = ""
    var tutorialStepCount = 0
    const val tutorialStepsKey = "SAYKIT_TUTORIAL_STEPS"
    const val tutorialStepCountKey = "SAYKIT_TUTORIAL_STEP_COUNT"

    /**
     * An absent step count reads as 0.
     */
    fun load() {
        tutorialSteps = KeyValueStore.getString(tutorialStepsKey).orEmpty
        tutorialStepCount = KeyValueStore.getInt(tutorialStepCountKey)
    }

    fun track(name: String, param1: Int = 0, param2: Int = 0, extra1: String? = null, extra2: String? = null) =
        sender.sendEvent(name, param1 = param1, param2 = param2, extra1 = extra1, extra2 = extra2)

    /** Sends the offer with the number of times this place was offered so far in this run. */
    fun trackOffer(place: String?, extra: String, offers: OfferState, rewarded: Boolean) {
        val placeName = place.orEmpty
        // The read and increment happen under the OfferState's monitor, so concurrent offers at
        // one place get distinct counts: the first offer at "menu" sends 1, the second 2.
        val count = synchronized(offers) {
            ((offers.counts[placeName] ?: 0) + 1).also { offers.counts[placeName] = it }
        }
        // The event name follows the rewarded flag, not which OfferState was passed.
        track(if (rewarded) "rewarded_offer" else "interstitial_offer", param1 = count, extra1 = placeName, extra2 = extra)
    }
}

object GameAnalytics {
    fun sendGameAnalyticsEvent(
        eventId: String,
        totalTime: Int = 0,
        duration: Int = 0,
        noFillTime: Int = 0,
        json: String = "",
        mediationPlacement: String = "",
    ) = ServiceLocator.eventSender.value.sendGameAnalyticsEvent(eventId, totalTime, duration, noFillTime, json, mediationPlacement)
}

/**
 * A fresh default Gson on each call; no settings are shared between calls.
 */
fun newGson(): Gson = Gson()

/** The floor list of an ad's params, as given. */
fun JsonObject.addFloors(floors: List<String>?) {
    // A null list adds no key, while an empty list adds an empty array.
    if (floors != null) add("floors", JsonArray().apply { floors.forEach(::add) })
}

/** One network of an ad's waterfall, as reported in the waterfall events. */
class WaterfallNetworkResponse(
    @SerializedName("is_bidding") val isBidding: Boolean,
    @SerializedName("loaded") val loaded: Boolean,
    @SerializedName("error_code") val errorCode: Int,
    @SerializedName("latency") val latencyMillis: Long,
    @SerializedName("credentials") val credentials: Map<String, Any?>?,
    @SerializedName("network_name") val networkName: String?,
)

/**
 * The explicit type lets Gson keep the generic types of src.
 */
fun toJson(src: Any?, type: Type): String = newGson().toJson(src, type)

object JsonMapperUtil {
    fun toJson(value: Map<String, Any>, type: Type): String = newGson().toJson(value, type)
}

class JsonMapper {
    /**
     * Resolves the registry from ServiceLocator on each access.
     */
    val deps get() = ServiceLocator.registry
}

/**
 * Each subclass captures Map<String, Any> as its type argument, so Gson can read the full generic
 * type; all three capture the same type.
 */
class ParamsTypeToken : TypeToken<Map<String, Any>>()
class LossParamsTypeToken : TypeToken<Map<String, Any>>()
class MapTypeToken : TypeToken<Map<String, Any>>()
