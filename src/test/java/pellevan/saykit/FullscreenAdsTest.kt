/*
 * Exercises interstitial and rewarded ads through SayKit on top of StubAdNetwork, where
 * StubAdNetwork.noFill names the units that stop filling. setUp resets premium, the showing ad
 * type, the no-fill list and the interstitial timer. It then reloads every unit that is not ready
 * and waits until one interstitial and both rewarded units are ready; tearDown waits for the same
 * state so the next test starts loaded. Events accumulate on the shared backend across tests, so
 * assertions either use place names unique to a test or compare against counts taken before the
 * action.
 */
package pellevan.saykit

import android.os.Looper
import com.applovin.mediation.StubAdNetwork
import com.google.gson.JsonParser
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.*

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val rewarded get() = AdsManager.rewardedAds
    // Start of the interstitial interval, held as a Duration state: -INFINITE counts as long past,
    // and subtracting seconds ages it.
    private val timer get() = AdsManager.adTimeTracker().interstitialTimerStartedAt

    private fun ready() = TestSdk.idleUntil {
        AdsManager.interstitialAds.firstOrNull()?.isReady == true && rewarded.size == 2 && rewarded.all { it.isReady }
    }

    // it[key].toString() is the JSON text of the field, so a string value matches only in quotes;
    // a missing field prints null and never matches.
    private fun count(name: String, value: String, key: String = "extra2") =
        TestSdk.events(name).count { it[key].toString() == "\"$value\"" }

    /** What the closed callback heard (no reward carried over), or null when nothing showed. */
    private fun showRewarded(place: String): Boolean? {
        var earned: Boolean? = null
        // The earned flag is set true beforehand so that a flag left from an earlier show would be
        // visible; rewardedResult must still read false right after the show starts.
        AdsManager.rewardedEarned = true
        if (!SayKit.showRewarded(place) { earned = it }) return null
        assertFalse(AdsManager.rewardedResult)
        assertTrue(TestSdk.idleUntil { earned != null })
        return earned
    }

    @Before
    fun setUp() {
        TestSdk.start()
        StubAdNetwork.noFill.clear()
        SayKit.disablePremium()
        AdsManager.showingAdType = ShowingAdType.None
        timer.value = -Duration.INFINITE
        // Robolectric empties the main looper between tests, dropping load answers queued there.
        TestSdk.idleUntil { AdsManager.isEnabled.value }
        // Units whose load answer was dropped are asked to load again.
        AdsManager.interstitialAds.forEach { if (!it.isReady) it.loadAd() }
        rewarded.forEach { if (!it.isReady) it.loadAd() }
        assertTrue(ready())
    }

    @After
    fun tearDown() {
        ready()
    }

    @Test
    fun mediationLoadsAdsWithTrackingParamsAndSendsItsEvents() {
        // Each unit's tracking_params starts with its format: inter; for the interstitial and
        // rewarded; for both rewarded units.
        assertTrue(AdsManager.interstitialAds.single().extraParameters["tracking_params"]!!.startsWith("inter;"))
        assertTrue(rewarded.all { it.extraParameters["tracking_params"]!!.startsWith("rewarded;") })
        val conf = TestSdk.events("sk_mediation_configuration").last()
        assertEquals(1 to 2, conf["param1"].asInt to conf["param2"].asInt)
        assertEquals(1, count("sk_mediation_adapters", "vungle,ogury", "extra1"))
        SayKit.Debug.showMediationDebugger()
        TestSdk.drainLogic()
        assertTrue(MaxSdkManager.appLovinSdk()!!.mediationDebuggerShown)
    }

    @Test
    fun interstitialShowsThroughSayKit() {
        var displayed = ""
        var paid = ""
        var shown = ""
        var closedOnMain: Boolean? = null
        SayKit.Callbacks.setInterstitialDisplayedCallback { displayed = it }
        SayKit.Callbacks.setInterstitialRevenuePaidCallback { paid = it }
        SayKit.Callbacks.setAdShownCallback { type, _, _, _ -> shown = type }
        assertTrue(SayKit.isInterstitialAvailable(" it_job", 5))
        // Surrounding spaces are trimmed, so both calls and the logged events use the place
        // it_job.
        assertTrue(SayKit.showInterstitial(" it_job ") { closedOnMain = Looper.myLooper() == Looper.getMainLooper() })
        assertTrue(TestSdk.idleUntil { closedOnMain != null && shown.isNotEmpty() })
        assertEquals(true, closedOnMain)
        assertEquals("Interstitial", shown)
        assertTrue(displayed.contains("inter-1") && paid.contains("inter-1"))
        assertEquals(1, count("interstitial_imp", "it_job"))
        assertEquals(1, count("interstitial_close", "it_job"))
    }

    @Test
    fun rewardedShowsThroughSayKitAndEarns() {
        var displayed = ""
        var paid = ""
        SayKit.Callbacks.setRewardedDisplayedCallback { displayed = it }
        SayKit.Callbacks.setRewardedRevenuePaidCallback { paid = it }
        // rewarded_close is counted before the show because such events from earlier tests stay on
        // the backend; rewarded_imp is filtered by this test's own place instead.
        val closes = TestSdk.events("rewarded_close").size
        assertTrue(SayKit.isRewardedAvailable("rw_job "))
        assertEquals(true, showRewarded(" rw_job"))
        assertTrue(displayed.contains("rewarded-1") && paid.contains("rewarded-1"))
        assertEquals(1, count("rewarded_imp", "rw_job"))
        assertEquals(closes + 1, TestSdk.events("rewarded_close").size)
        // The close restarts the interstitial interval (level_end: 30 s).
        assertFalse(SayKit.isInterstitialAvailable("level_end"))
    }

    @Test
    fun placeNamesAreNormalisedAndDisabledPlacesWin() {
        try {
            TestSdk.editConfig { c ->
                for (name in listOf("ad_rewarded_null", "ad_interstitial_empty"))
                    c.getAsJsonArray("ads_places").add(JsonParser.parseString("""{"name":"$name","group":"rewards","status":"disabled"}"""))
            }
            // The asserts expect a null rewarded place to map to the disabled ad_rewarded_null and
            // a blank interstitial place to the disabled ad_interstitial_empty. A blank rewarded
            // place and a null interstitial place stay available.
            assertFalse(SayKit.isRewardedAvailable(null))
            assertTrue(SayKit.isRewardedAvailable(" "))
            // Once trimmed, shop is unavailable for rewarded and interstitial calls alike, and
            // showRewarded refuses it.
            assertFalse(SayKit.isRewardedAvailable(" shop "))
            assertFalse(SayKit.showRewarded("shop "))
            assertFalse(SayKit.isRewardedPlacementAvailable(" shop"))
            assertTrue(SayKit.isRewardedPlacementAvailable("bonus"))
            assertFalse(SayKit.isInterstitialAvailable(" \t"))
            assertTrue(SayKit.isInterstitialAvailable(null))
            assertFalse(SayKit.isInterstitialAvailable(" shop"))
            assertTrue(SayKit.isInterstitialWithCustomPopup(" level_end "))
            assertFalse(SayKit.isInterstitialWithCustomPopup("bonus"))
            SayKit.enablePremium()
            TestSdk.drainLogic()
            assertFalse(SayKit.isInterstitialAvailable("bonus"))
        } finally {
            SayKit.disablePremium()
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun groupIntervalRunsFromTheLastClose() {
        var closed = false
        assertTrue(SayKit.showInterstitial("bonus") { closed = true })
        assertTrue(TestSdk.idleUntil { closed } && ready())
        // The bonus close restarts the interval that level_end waits on, while bonus itself stays
        // available.
        assertFalse(SayKit.isInterstitialAvailable("level_end"))
        assertFalse(SayKit.showInterstitial("level_end"))
        assertTrue(SayKit.isInterstitialAvailable("bonus"))
        // Moving the start back 30 s makes the elapsed time reach the level_end interval.
        timer.value -= 30.seconds
        assertTrue(SayKit.isInterstitialAvailable("level_end"))
    }

    @Test
    fun rewardedStatesChooseTheUnitAndOverlapIsOnlyReported() {
        fun overlaps(ad: String) = count("sk_error", "$ad ad is showing now", "extra1")
        val rewardedOverlap = overlaps("Rewarded")
        // rewarded-1 is already loaded, so it still shows once; only its reload fails.
        StubAdNetwork.noFill += "rewarded-1"
        try {
            TestSdk.editConfig {
                // With rewarded_count_requests at 1, the show adds one to rewardedRequestCount.
                // With disable_ad_overlap_check at 1, showing while a rewarded ad is marked as
                // showing logs no sk_error.
                it.getAsJsonObject("runtime").addProperty("rewarded_count_requests", 1)
                it.getAsJsonObject("runtime").addProperty("disable_ad_overlap_check", 1)
            }
            val requests = AdsManager.rewardedRequestCount
            AdsManager.showingAdType = ShowingAdType.Rewarded
            assertEquals(true, showRewarded("rw_counted"))
            assertEquals(requests + 1, AdsManager.rewardedRequestCount)
            assertEquals(rewardedOverlap, overlaps("Rewarded"))
        } finally {
            TestSdk.restoreConfig()
        }
        // rewarded-1 no longer fills: the second unit shows, even over an interstitial.
        val interOverlap = overlaps("Interstitial")
        AdsManager.showingAdType = ShowingAdType.Interstitial
        assertEquals(true, showRewarded("rw_second"))
        // With the config restored, the overlap is logged once as an sk_error, but the rewarded ad
        // still shows.
        assertEquals(interOverlap + 1, overlaps("Interstitial"))
        val imp = TestSdk.events("rewarded_imp").single { it["extra2"].toString() == "\"rw_second\"" }
        assertTrue(imp["extra1"].asString.contains("rewarded-2"))
        StubAdNetwork.noFill.clear()
    }

    @Test
    fun oneUnitShowIsGuardedForASecond() {
        val second = rewarded.removeAt(1)
        StubAdNetwork.noFill += "rewarded-1"
        try {
            AdsManager.lastRewardedShowTime = 0
            var earned: Boolean? = null
            assertTrue(SayKit.showRewarded("rw_guard") { earned = it })
            // A second show right after the first is refused while the first is still open.
            assertFalse(SayKit.showRewarded("rw_guard"))
            assertTrue(TestSdk.idleUntil { earned != null })
            // rewarded-1 cannot reload after its show, so nothing is ready: the helper gets null
            // and a rewarded_not_loaded event names rw_none.
            assertNull(showRewarded("rw_none"))
            assertEquals(1, count("rewarded_not_loaded", "rw_none", "extra1"))
            StubAdNetwork.noFill.clear()
            assertTrue(TestSdk.idleUntil { rewarded[0].isReady })
            AdsManager.lastRewardedShowTime = TimeUtils.currentSeconds().toInt() - 2
            assertEquals(true, showRewarded("rw_guard"))
        } finally {
            StubAdNetwork.noFill.clear()
            rewarded.add(1, second)
        }
    }
}
