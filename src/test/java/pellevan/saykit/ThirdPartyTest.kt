/*
 * Checks that SayKit forwards to Firebase Analytics, Crashlytics, Facebook app events, the
 * notification token store, TikTok and the Smartlook bridge, by reading what those library objects
 * recorded. Library state persists across tests in the JVM, so names carry the nanoTime suffix u
 * and each check picks out its own entries. smartlookBridge skips TestSdk.start and calls the
 * bridge directly, first before init and then after it.
 */
package pellevan.saykit

import android.os.Bundle
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.StubAd
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.smartlook.android.core.api.Smartlook
import com.tiktok.TikTokBusinessSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.*
import unity.extension.smartlookbridge.SmartlookUnityBridge as B

@RunWith(RobolectricTestRunner::class)
class ThirdPartyTest {
    private val u = "${System.nanoTime()}"

    @Test
    fun firebaseAndCrashlytics() {
        TestSdk.start()
        val fa = ServiceLocator.firebaseAnalytics.value.analytics
        val cr = FirebaseCrashlytics.getInstance()
        val b = Bundle(); val e = Exception()
        SayKit.setFirebaseUserProperty("k$u"); SayKit.logFirebaseEvent("f$u", 2.5f, b); SayKit.logFirebaseEvent("z$u")
        SayKit.logCrashlytics("m$u"); SayKit.setCrashlyticsParam("k$u", "v"); SayKit.logCrashlyticsException(null); SayKit.logCrashlyticsException(e)
        // A property set without a value reads as an empty string. The event passes on the same
        // Bundle, with the float stored under value, and an event without a value gets no value
        // key.
        assertEquals(listOf("", b, 2.5f, false), listOf(fa.userProperties["k$u"], fa.events.single { it.name == "f$u" }.params,
            b.getFloat("value"), fa.events.single { it.name == "z$u" }.params!!.containsKey("value")))
        // then MaxSdkManager's keys
        assertEquals(listOf("m$u", "v", e, "maxsdk", "13.0.0-stub"),
            listOf(cr.logs.last(), cr.customKeys["k$u"], cr.exceptions.last()) + listOf("mediation", "maxsdk_version").map { cr.customKeys[it] })
    }

    @Test
    fun facebook() {
        TestSdk.start()
        val evs = AppEventsLogger.events
        fun fb(n: String) = evs.last { it.name == n }
        // MaxSdkManager, to logPaidAdRevenue
        fun paid(id: String) = AdsManager.lastInterstitialTimeStamp.let { t ->
            val j = launchJob { MaxSdkManager.notifyInterstitialDisplayed(StubAd(0.25, id, "c", null, MaxAdFormat.INTERSTITIAL, 1)) }
            TestSdk.idleUntil { j.isCompleted }
            // Puts back the interstitial timestamp that was read before the displayed
            // notification.
            AdsManager.lastInterstitialTimeStamp = t
        }
        assertTrue(SayKit.isFacebookSdkInitialized())
        val b = Bundle()
        SayKit.logFacebookEvent("z$u", 0f, b); SayKit.logFacebookEvent("v$u", 3f, Bundle()); paid("a$u")
        // A zero value gives no valueToSum and adds a version entry to the caller's Bundle; a
        // value of 3 is summed as 3.0.
        assertEquals(listOf(b, null, "a2", 3.0), fb("z$u").run { listOf(parameters, valueToSum, b.getString("version")) } + fb("v$u").valueToSum)
        // The displayed interstitial is logged as AdImpression with its revenue and its ad unit
        // id.
        assertEquals(listOf(0.25, "a$u"), fb("AdImpression").run { listOf(valueToSum, parameters!!.getString("ad_unit_id")) })
        val f = FacebookSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        // Marking the Facebook SDK uninitialised through reflection must stop both the event and
        // the paid impression from being logged, with one em_error naming the event. The finally
        // block marks it initialised again.
        val n = evs.size; f.setBoolean(null, false)
        try { SayKit.logFacebookEvent("x$u", 5f); paid("b$u") } finally { f.setBoolean(null, true) }
        assertEquals(n, evs.size)
        assertEquals(1, TestSdk.events("em_error").count { it["extra1"].asString == "Facebook is not initialized. trackFacebookEvent:x$u" })
    }

    @Test
    fun notificationToken() {
        TestSdk.start()
        // Clears the stored token and reloads it, so the test starts from an empty token.
        KeyValueStore.putString("SAYKIT_NOTIFICATION_TOKEN", null); NotificationTokenStore.load()
        assertEquals("", SayKit.getNotificationToken())
        val got = java.util.concurrent.atomic.AtomicReference<String>()
        SayKit.Callbacks.setNotificationTokenReceivedCallback { got.set(it) }
        SayKit.requestNotificationToken()
        assertTrue(TestSdk.idleUntil { got.get() != null })
        // The received token is both stored under its key and returned by getNotificationToken.
        assertEquals(listOf(got.get(), got.get()), listOf(KeyValueStore.getString("SAYKIT_NOTIFICATION_TOKEN"), SayKit.getNotificationToken()))
    }

    @Test
    fun tiktok() {
        TestSdk.start()
        val s = ServiceLocator.tiktokState.value
        val tt = TikTokBusinessSdk
        assertTrue(TestSdk.idleUntil { s.isEnabled })
        val c = tt.config!!
        assertEquals(listOf("tt-app", "7000000000", true), listOf(c.appId, c.ttAppId, tt.isStarted))
        val n = tt.events.size; SayKit.trackLevelStarted(1)
        fun init() = runBlocking { TikTokInitializer(ServiceLocator.initializer.value as SdkInitializerImpl).initialize() }
        s.isEnabled = false; s.isInitialized = false
        try {
            SayKit.trackLevelStarted(1)
            // missing ids: nothing started, never retried
            TestSdk.editConfig { it.getAsJsonObject("ads_settings").remove("tiktok_id") }
            init(); TestSdk.restoreConfig(); init()
            TestSdk.idleUntil(1) { s.isEnabled }
            // Neither init started TikTok, and its config is still the same object; only the track
            // call made while enabled produced an ACHIEVE_LEVEL event.
            assertEquals(listOf(false, c, listOf("ACHIEVE_LEVEL")), listOf(s.isEnabled, tt.config, tt.events.drop(n).map { it.name }))
        } finally {
            s.isEnabled = true
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun smartlookBridge() {
        val sl = Smartlook.getInstance()
        fun state() = listOf(sl.user.identifier, sl.user.properties.getString("k"), sl.state.status.isRecording(), sl.events.size)
        fun logs(m: String) = ShadowLog.getLogsForTag("SmartlookUnityBridge").count { it.msg == "Smartlook $m" }
        B.setUserIdentifier("x"); B.setUserProperty("k", "x"); B.startRecord(); B.trackEvent("x"); B.trackEvent("x", "a", "b"); B.stopRecord()
        // Before init, each of the six calls logs not initialized and changes nothing.
        assertEquals(listOf(6, null, null, false, 0), listOf(logs("not initialized")) + state())
        B.init("key$u", 30); B.init("other", 5); B.stopRecord()
        // The second init is ignored: the key and frame rate stay from the first, with one already
        // initialized log; stopping before any start logs already stopped.
        assertEquals(listOf("key$u", 30, 1, 1), listOf(sl.preferences.projectKey, sl.preferences.frameRate, logs("already initialized"), logs("already stopped")))
        B.setUserIdentifier("u$u"); B.setUserProperty("k", "v"); B.startRecord(); B.trackEvent("e1"); B.trackEvent("e2", "a", "b")
        assertEquals(listOf("u$u", "v", true, 2), state())
        B.stopRecord()
        // An event without properties has none, and the pair a, b becomes property a with value b.
        assertEquals(listOf("e1" to null, "e2" to "b", false), sl.events.map { it.name to it.properties?.getString("a") } + sl.state.status.isRecording())
    }
}
