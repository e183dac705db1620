/*
 * Robolectric tests for SayKit's tracking calls: plain events, clicks and offers, timed levels,
 * stages, extras and chunks, items, currency balances, tutorial steps, milestone events and
 * playing time, plus keeping unsent events when the backend cannot be reached. Events are read
 * back from the test backend through TestSdk.events and picked out by extra1, which carries the
 * per-instance suffix u, so events from earlier tests never match. The ev helpers turn each
 * matching event into a list of the requested fields, so assertions compare plain lists.
 */
package pellevan.saykit

import android.app.ActivityManager
import android.os.PowerManager
import com.google.gson.JsonObject
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.SayKitItemSourceType.*
import pellevan.saykit.ads.*

@RunWith(RobolectricTestRunner::class)
class EventsProgressTest {
    // Unique per test instance and appended to names and tags, so only this test's events match.
    private val u = "${System.nanoTime()}"
    // The field as text, or null when it is missing or JSON null.
    private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.n(k: String) = get(k).asLong
    private fun ev(name: String, x: String) = TestSdk.events(name).filter { it.s("extra1") == x }
    // key "1" is "param1"
    private fun ev(name: String, x: String, vararg k: String) = ev(name, x).map { e -> k.map { if (it.length == 1) e.n("param$it") else e.s(it) } }
    // SayKit observes the first test's Application only: drive its observer
    private val obs get() = ServiceLocator.activityObserver.value as ActivityObserverImpl
    // Starts the SDK and reports the activity as resumed to the observer, as the playing-time
    // checks need.
    private fun resumed() = TestSdk.start().also { obs.onActivityResumed(it) }

    @Test
    fun trackCallsSendEvents() {
        TestSdk.start()
        SayKit.trackEvent("e$u", 1, 2, 3, 4, "a", "b", "t")
        SayKit.trackClick("menu", "m$u"); SayKit.trackClick(null, "n$u"); SayKit.trackScreen("s$u")
        SayKit.trackRewardedOffer("o$u", "x"); SayKit.trackRewardedOffer("o$u"); SayKit.trackInterstitialOffer("o$u"); SayKit.trackApplicationLoaded()
        // trackEvent's four numbers go to param1 through param4 and its strings to extra1, extra2
        // and tag; the session id is attached.
        assertEquals(listOf(listOf(1L, 2L, 3L, 4L, "b", "t", SayKit.getSessionId())),
            ev("e$u", "a", "1", "2", "3", "4", "extra2", "tag", "session"))
        // A click with a category becomes "category:name" in extra1; without a category, just the
        // name.
        assertEquals(3, ev("click", "menu:m$u").size + ev("click", "n$u").size + ev("screen", "s$u").size)
        // Offers for one placement are counted, 1 and then 2; a missing second text is sent as "".
        assertEquals(listOf(listOf(1L, "x"), listOf(2L, "")), ev("rewarded_offer", "o$u", "1", "extra2"))
        assertEquals(listOf(listOf(1L)), ev("interstitial_offer", "o$u", "1"))
        assertEquals(1L, TestSdk.events("app_loaded").last().n("param2"))
    }

    @Test
    fun levelsTimedByLevelStageTag() {
        resumed()
        val lost = ServiceLocator.adInterstitialLostTracker.value
        // Each start call must clear the tracker's rewardedShown flag.
        fun resets(start: () -> Unit) { lost.rewardedShown = true; start(); assertFalse(lost.rewardedShown) }
        LevelMilestones.lastCompletedLevel = 70
        resets { SayKit.trackLevelStarted(70, 5, 1, "a$u") }
        resets { SayKit.trackLevelStageStarted(3, "a$u") }
        resets { SayKit.trackLevelExtraStarted(4, "a$u", tag = " g$u ") }
        // The sleep gives the started items at least a second before they end.
        SayKit.trackChunkStarted("c$u", 9, null as String?); Thread.sleep(1100)
        SayKit.trackLevelStageCompleted(10, 3, "b$u"); SayKit.trackLevelStageFailed(11, 8, "b$u")
        SayKit.trackLevelExtraCompleted(12, 6, "b$u", tag = "g$u"); SayKit.trackLevelExtraFailed(13, 6, "b$u", tag = "h")
        SayKit.trackLevelFailed(71, 14, 2, "b$u"); SayKit.trackLevelCompleted(70, 15, 2, " b$u ")
        // duration 1: a few seconds
        fun d(e: String, x: String = "b$u") = ev(e, x).single().run { listOf(n("param1").let { if (it in 1..9) 1 else it }, n("param2"), n("param3")) }
        // Stage 3 and extra tag g (trimmed) match their starts and last about a second; stage 8,
        // tag h and level 71 were never started and give 0.
        assertEquals(listOf(1L, 0, 1, 0, 0), listOf("stage_completed", "stage_failed", "extra_completed", "extra_failed", "failed").map { d("level_$it")[0] })
        // The trimmed " b$u " matches, and the level's own values 15 and 2 follow the duration.
        assertEquals(listOf(1L, 15, 2), d("level_completed"))
        assertEquals(listOf(0L, 5, 1), d("level_started", "a$u"))
        // The chunk left open is reported completed, with its 9 in param3, and no chunk_failed is
        // sent.
        assertEquals(listOf(1L, 0, 9), d("chunk_completed", "c$u"))
        assertTrue(ev("chunk_failed", "c$u").isEmpty())
    }

    @Test
    fun chunksTextOrMap() {
        TestSdk.start()
        SayKit.trackChunkStarted("c$u", 2, mapOf("k" to 1)); SayKit.trackChunkCompleted(mapOf("r" to "w"))
        SayKit.trackChunkStarted(" d$u ", 3, " p "); SayKit.trackChunkFailed("  ")
        // A map becomes compact JSON and text is trimmed; the chunk name is trimmed too.
        assertEquals(listOf(listOf("""{"k":1}"""), listOf("p")), ev("chunk_started", "c$u", "extra2") + ev("chunk_started", "d$u", "extra2"))
        assertEquals(listOf(listOf(2L, """{"r":"w"}""")), ev("chunk_completed", "c$u", "3", "extra2"))
        // A blank failure text becomes null, while param3 keeps the chunk's number 3.
        assertEquals(listOf(listOf(3L, null)), ev("chunk_failed", "d$u", "3", "extra2"))
    }

    @Test
    fun itemsTextOrMap() {
        TestSdk.start()
        SayKit.trackItem("i$u", 3, Gift, "p"); SayKit.trackItem("i$u", 1, Shop, mapOf("a" to 2))
        SayKit.trackItemLoss("i$u", 2, Purchase, mapOf("b" to "c")); SayKit.trackItemLoss("i$u", 0, Reward, null as Map<String, Any>?)
        val k = arrayOf("1", "2", "extra2")
        // Amounts go to param1, and param2 follows the source type (Gift 4, Shop 5, Purchase 1,
        // Reward 2); a null map is sent as "".
        assertEquals(listOf(listOf(3L, 4L, "p"), listOf(1L, 5L, """{"a":2}""")), ev("item", "i$u", *k))
        assertEquals(listOf(listOf(2L, 1L, """{"b":"c"}"""), listOf(0L, 2L, "")), ev("item_loss", "i$u", *k))
    }

    @Test
    fun balancesClamped() {
        TestSdk.start()
        val st = ServiceLocator.storage.value as LocalStorageImpl
        fun bal() = listOf(st.hardBalancePref.get(), st.hardBalanceIntPref.get(), st.softBalancePref.get(), st.softBalanceIntPref.get())
        val min = Int.MIN_VALUE.toLong(); val max = Int.MAX_VALUE.toLong()
        // Each call passes an amount and the current balance; the stored long and int balances
        // hold the result, 100 + 30 and 100 - 30.
        SayKit.trackHardIncome(30, 100, " shop ", "x"); SayKit.trackSoftOutcome(30, 100)
        assertEquals(listOf<Any>(130L, 130, 70L, 70), bal())
        SayKit.trackHardOutcome(10, min); SayKit.trackSoftIncome(1, max, " ", "x")
        // The long balances keep the exact result past the Int range, while the int copies stop at
        // Int.MIN_VALUE and Int.MAX_VALUE.
        assertEquals(listOf(min - 10, Int.MIN_VALUE, max + 1, Int.MAX_VALUE), bal())
        // The event keeps the balance as passed, not the sum, and a blank source becomes null.
        assertEquals(listOf(1L, max, null, "x"), TestSdk.events("soft_income").last().run { listOf(n("param1"), n("param2"), s("extra1"), s("extra2")) })
    }

    @Test
    fun tutorialStepOnce() {
        TestSdk.start()
        val c = EventTracker.tutorialStepCount
        // A repeated name and step is dropped, the same step under another name counts, and "2" is
        // not mistaken for "22".
        SayKit.trackTutorialStep("at$u", "1"); SayKit.trackTutorialStep("at$u", "1"); SayKit.trackTutorialStep("t$u", "1")
        SayKit.trackTutorialStep("t$u", "22"); SayKit.trackTutorialStep("t$u", "2")
        // Clears the in-memory list and reloads it from storage, so the repeats below are dropped
        // because of the stored list.
        EventTracker.tutorialSteps = ""; EventTracker.load() // the stored list
        SayKit.trackTutorialStep("t$u", "1"); SayKit.trackTutorialStep("t$u", "2")
        assertEquals(listOf(listOf(c + 1L, "1"), listOf(c + 2L, "1"), listOf(c + 3L, "22"), listOf(c + 4L, "2")),
            ev("tutorial_step", "at$u", "1", "extra2") + ev("tutorial_step", "t$u", "1", "extra2"))
        // The step count is stored too: c + 4 after four accepted steps.
        assertEquals(c + 4, KeyValueStore.getInt(EventTracker.tutorialStepCountKey))
    }

    @Test
    fun milestoneRules() {
        TestSdk.start()
        val fb = ServiceLocator.firebaseAnalytics.value.analytics.events
        fun sent(block: () -> Unit) = fb.size.let { n -> block(); fb.drop(n).map { it.name } }
        LevelMilestones.lastCompletedLevel = 8
        // With 8 as the last completed level, completing 10 sends milestones for 8, 9 and 10, plus
        // every_5 and every_10.
        assertEquals(listOf(8, 9, 10, "every_5", "every_10").map { "level_completed_$it" }, sent { SayKit.trackLevelCompleted(10) })
        // A level below the last completed one sends nothing.
        assertEquals(listOf<String>(), sent { SayKit.trackLevelCompleted(9) })
        LevelMilestones.levelAttempts = 19
        // Attempt 20 sends its own milestone and every_10.
        assertEquals(listOf("level_attempt_20", "level_attempt_every_10"), sent { SayKit.trackLevelStarted(1) })
        LevelMilestones.levelAttempts = Int.MAX_VALUE - 5
        // Near Int.MAX_VALUE, only the first of two starts sends a milestone.
        assertEquals(listOf("level_attempt_${Int.MAX_VALUE - 4}"), sent { SayKit.trackLevelStarted(1); SayKit.trackLevelStarted(1) })
        LevelMilestones.levelAttempts = 0; KeyValueStore.putInt(LevelMilestones.tutorialCompletedKey, 0)
        // The tutorial milestone is sent once, even when called twice.
        assertEquals(listOf("tutorial_completed"), sent { SayKit.trackTutorialCompleted(); SayKit.trackTutorialCompleted() })
        assertEquals(1L, TestSdk.events("level_attempt_every_10").last().n("param1"))
    }

    @Test
    fun playingTimeAndDevice() {
        val a = resumed()
        val app = ServiceLocator.application
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20; availMem = 1000L shl 20 })
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // The SDK reports memory in MiB and the thermal status by name.
        assertEquals(listOf(4096, 1000, "severe"), listOf(SayKit.getTotalMemory(), SayKit.getFreeMemory(), SayKit.Debug.getThermalState()))
        SayKit.trackAvailableMemory()
        assertEquals(1000L to 4096L, TestSdk.events("available_memory").last().run { n("param1") to n("param2") })
        obs.onActivityPaused(a); val p = SayKit.getPlayingTime()
        Thread.sleep(1100)
        // While the activity is paused, playing time does not grow.
        assertEquals(p, SayKit.getPlayingTime())
        obs.onActivityResumed(a); Thread.sleep(1100)
        assertTrue(SayKit.getPlayingTime() > p)
    }

    @Test
    fun failedSendKeepsBatch() {
        TestSdk.start()
        val good = BackendClient.config
        // Binds a free port and closes it at once, so nothing listens there and the send fails.
        val port = ServerSocket(0).use { it.localPort }
        fun sent() = TestSdk.backend.events().any { it.s("name") == "k$u" }
        BackendClient.config = SayKitConfig("test-game", TestSdk.backend.url.substringBeforeLast(':') + ":$port")
        try {
            SayKit.trackEvent("k$u")
            // The flush fails against the closed port, and the event stays unsent.
            runBlocking { ServiceLocator.eventSender.value.flush() }
            assertFalse(sent())
        } finally { BackendClient.config = good }
        // the next tick sends it
        assertTrue(TestSdk.idleUntil { sent() })
    }
}
