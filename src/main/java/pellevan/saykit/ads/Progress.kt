package pellevan.saykit.ads

import kotlin.time.Duration

private fun ServiceRegistry.playingTime(): Duration {
    val timer = playingTimer()
    return synchronized(timer) {
        timer.update()
        timer.total
    }
}

/** Keeps the open chunk of a level and closes it as completed or failed. */
class ChunkTracker {
    val deps get() = ServiceLocator.registry

    private class Chunk(val name: String?, val number: Int, val start: Duration)

    private var open: Chunk? = null

    @Synchronized
    fun trackChunkStarted(name: String?, number: Int, params: String?) {
        open = Chunk(name, number, deps.playingTime())
        deps.eventSender().sendValueEvent("chunk_started", value3 = number.toLong(), extra1 = name, extra2 = params)
    }

    fun trackChunkCompleted(params: String?) = close("chunk_completed", params)

    fun trackChunkFailed(params: String?) = close("chunk_failed", params)

    /** Sends the open chunk with its play time; nothing is sent when no chunk is open. */
    @Synchronized
    private fun close(event: String, params: String?) {
        val chunk = open ?: return
        open = null
        val duration = deps.playingTime() - chunk.start
        deps.eventSender().sendValueEvent(
            event,
            value1 = duration.inWholeSeconds,
            value3 = chunk.number.toLong(),
            extra1 = chunk.name,
            extra2 = params,
        )
    }
}

/** Play time since the stored start of the level, stage or extra that is running now. */
class LevelTimer {
    val deps get() = ServiceLocator.registry

    private val storage get() = deps.storage() as LocalStorageImpl

    fun stageDuration(number: Int): Duration =
        if (storage.levelStageNumberPref.get() == number) deps.playingTime() - storage.levelStageStartPref.get() else Duration.ZERO

    fun extraDuration(tag: String?): Duration =
        if (storage.levelExtraTagPref.get() == tag) deps.playingTime() - storage.levelExtraStartPref.get() else Duration.ZERO

    fun levelDuration(level: Int): Duration =
        if (storage.currentLevel == level) deps.playingTime() - storage.levelStartPref.get() else Duration.ZERO
}

/**
 * Reports an interstitial that the game asked for but could not show, unless a rewarded ad was
 * shown since the last level, stage or extra start.
 */
class AdInterstitialLostTracker {
    val deps get() = ServiceLocator.registry
    val dependencies get() = deps

    @Volatile
    var rewardedShown = false
    @Volatile
    var rewardedShownAt: Duration? = null

    fun reset() {
        rewardedShown = false
        rewardedShownAt = null
    }

    fun trackLost(place: String) {
        if (dependencies.remoteConfigManager.config.runtime.disable_interstitial_lost.toBoolean() || rewardedShown) return
        dependencies.logger.log("[AdInterstitialLostTracker][lost] place=$place")
        dependencies.eventSender().sendEvent("interstitial_lost", extra1 = place)
    }
}

class AmountsTracker {
    val deps get() = ServiceLocator.registry
}

/** Progress milestones: settings from the remote config, counters in KeyValueStore. */
object LevelMilestones {
    val isEnabled: Boolean get() = IntBool.isTrue(RemoteConfigStore.config.runtime.milestones_enabled)
    var lastCompletedLevel = 0
    var levelAttempts = 0
    const val lastCompletedLevelKey = "SAYKIT_MILESTONES_LAST_COMPLETED_LEVEL"
    const val levelAttemptsKey = "SAYKIT_MILESTONES_LEVEL_ATTEMPTS"
    const val tutorialCompletedKey = "SAYKIT_MILESTONES_TUTORIAL_COMPLETED"
    private const val rewardedClosedKey = "SAYKIT_MILESTONES_REWARDED_CLOSED"

    val completedEveryLevels: List<Int> get() = RemoteConfigStore.config.runtime.level_completed_every
    val attemptEveryCounts: List<Int> get() = RemoteConfigStore.config.runtime.level_attempt_every

    fun load() {
        lastCompletedLevel = KeyValueStore.getInt(lastCompletedLevelKey)
        levelAttempts = KeyValueStore.getInt(levelAttemptsKey)
    }

    /** Sends the milestone as an event (param1 is 1 for a repeating one) and to Firebase analytics. */
    fun trackMilestone(repeating: Boolean, name: String) {
        ServiceLocator.eventSender.value.sendEvent(name, param1 = if (repeating) 1 else 0)
        ServiceLocator.firebaseAnalytics.value.analytics.logEvent(name, null)
    }

    fun trackEvent(name: String) = trackMilestone(false, name)

    /** Counts closed rewarded ads; each count is a milestone. */
    fun notifyRewardedClosed(duration: Int) {
        if (!isEnabled) return
        val count = KeyValueStore.getInt(rewardedClosedKey) + 1
        KeyValueStore.putInt(rewardedClosedKey, count)
        ServiceLocator.logger.value.log("[LevelMilestones][rewardedClosed] count=$count, duration=$duration")
        trackMilestone(false, "rewarded_closed_$count")
    }
}
