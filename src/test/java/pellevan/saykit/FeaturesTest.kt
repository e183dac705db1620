/*
 * Drives SayKit's public feature calls inside Robolectric against the shared test backend and
 * checks what they visibly do: events the backend received, pages opened through view intents,
 * dialogs and callback answers. Three helpers poll the main looper through TestSdk.idleUntil and
 * return the next opened url, the latest dialog with a given title, or the (Boolean, String) pair
 * a callback delivered. Each test gets a fresh activity from TestSdk.start. SayKit, its stored
 * values, the config and the backend's routes are shared, so tests that change premium, billing,
 * language or config put them back in finally blocks.
 */
package pellevan.saykit

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.applovin.mediation.StubAdNetwork
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pellevan.saykit.ads.*

@RunWith(RobolectricTestRunner::class)
class FeaturesTest {
    private lateinit var activity: TestActivity
    private val store get() = "https://play.google.com/store/apps/details?id=" + activity.packageName

    @Before
    fun start() {
        activity = TestSdk.start()
    }

    /** The url of the ACTION_VIEW page the current activity opened next. */
    private fun opened(): String {
        var intent: Intent? = null
        // idleUntil calls the predicate once more after the loop, and nextStartedActivity removes
        // the intent it returns. The elvis keeps the first intent found instead of replacing it
        // with a later null.
        TestSdk.idleUntil { intent = intent ?: shadowOf(activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.dataString!!
    }

    private fun dialog(title: String): AlertDialog {
        assertTrue(TestSdk.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == title })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The (Boolean, String) answer that the call hands to its callback on the main thread. */
    private fun answer(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        val result = AtomicReference<Pair<Boolean, String>>()
        // If the callback runs off the main thread, the assertion throws there and result stays
        // null, so the wait below fails.
        call { ok, text -> assertSame(Looper.getMainLooper(), Looper.myLooper()); result.set(ok to text) }
        assertTrue(TestSdk.idleUntil { result.get() != null })
        return result.get()
    }

    @Test
    fun premiumGetsNoInterstitialAndPremiumBannerImpressions() {
        StubAdNetwork.noFill.clear()
        SayKit.disablePremium()
        // The interstitial must be available while not premium, so the false after enablePremium
        // comes from premium and not from a missing ad.
        assertTrue(TestSdk.idleUntil { SayKit.isInterstitialAvailable("premium-test") })
        val before = TestSdk.events("banner_premium_imp").size
        SayKit.enablePremium()
        TestSdk.drainLogic()
        try {
            assertTrue(SayKit.isPremium())
            assertFalse(SayKit.isInterstitialAvailable("premium-test"))
            SayKit.showBanner()
            // A banner still shows for premium users and is reported as a banner_premium_imp
            // event; up to 15 s are allowed for it.
            assertTrue(TestSdk.idleUntil(15) { TestSdk.events("banner_premium_imp").size > before })
        } finally {
            SayKit.hideBanner()
            SayKit.disablePremium()
            TestSdk.drainLogic()
        }
    }

    @Test
    fun purchaseIsUnpaidUnlessBillingSaysPaid() {
        val json = """{"sku":"gems-100"}"""
        // The backend's default /purchase route answers unpaid, and the callback gets false with
        // that body unchanged.
        assertEquals(false to """{"valid":false}""", answer { SayKit.checkInAppProduct(json, it) })
        val server = TestSdk.backend.server
        fun billing(valid: Boolean) {
            // HttpServer refuses a second context for the same path, so the old route is removed
            // first; after billing(false) the route stays replaced for later tests.
            server.removeContext("/purchase")
            server.createContext("/purchase") { ex ->
                val body = """{"valid":$valid}""".toByteArray()
                ex.requestBody.readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        }
        billing(true)
        try {
            assertTrue(answer { SayKit.checkInAppProduct(json, it) }.first)
            assertEquals(1, TestSdk.events("iap_check").last()["param1"].asInt)
        } finally {
            billing(false)
        }
        SayKit.trackInAppOffer("shop-x", "gems-x")
        assertTrue(TestSdk.events("iap_offer").any { it["extra1"] == JsonPrimitive("shop-x") && it["extra2"] == JsonPrimitive("gems-x") })
        assertEquals(1767225600, SayKit.getSubscriptionExpirationTimestamp())
        SayKit.openGooglePlaySubscriptionCenter("vip month")
        assertEquals("https://play.google.com/store/account/subscriptions?sku=vip+month&package=" + activity.packageName, opened())
    }

    @Test
    fun ratePopupIsOneShot() {
        fun reset() {
            StorageState.rateAppShown = false
            // Clears both the stored flag and the manager's own flag, so the popup is treated as
            // never shown.
            ServiceLocator.rateAppManager.value.isShown.value = false
        }
        reset()
        val count = TestSdk.events("rate_app").size
        assertTrue(SayKit.showRateAppPopup())
        assertEquals(store, opened())
        // Once the popup has shown, both the standard and the custom popup refuse, and only one
        // rate_app event is added.
        assertFalse(SayKit.showRateAppPopup())
        assertFalse(SayKit.showCustomRateAppPopup(5))
        assertEquals(count + 1, TestSdk.events("rate_app").size)
        assertTrue(SayKit.getRateAppStatus())
        assertTrue(KeyValueStore.getBoolean("SAYKIT_RATE_APP_SHOWN"))
        reset()
        assertTrue(SayKit.showCustomRateAppPopup(4))
        val custom = TestSdk.events("rate_app").last()
        assertEquals(4, custom["param1"].asInt)
        assertEquals("custom", custom["extra1"].asString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun supportPageOpensWithTheRequestId() {
        val id = SayKit.openSupportPage("ticket 7")
        val url = opened()
        // The id returned by openSupportPage is the request_id query value, and the extra text
        // comes last, form-encoded so the space becomes a plus sign.
        assertTrue(url.startsWith(TestSdk.backend.url + "/support?request_id=$id&"))
        assertTrue(url.endsWith("&extra=ticket+7"))
    }

    @Test
    fun liveServerAnswersOrFailsOnMainThread() {
        assertEquals(true to """{"name":"duel","request":{"hp":3}}""", answer { SayKit.requestLiveServer("duel", """{"hp":3}""", it) })
        assertFalse(answer { SayKit.requestLiveServer("duel", "not json", it) }.first)
    }

    @Test
    fun localizationFillsFallsBackAndKeepsTheOverride() {
        val manager = ServiceLocator.languageManager.value
        val debug = LanguageManagerImpl::class.java.getDeclaredField("debugLanguage").apply { isAccessible = true }
        // Reflection clears the private debug language so that the override below decides the
        // language; the finally block clears it again.
        debug.set(manager, null)
        TestSdk.editConfig {
            it.getAsJsonArray("game_messages").add(JsonParser.parseString("""{"key":"t5","text":{"en":"{0}{1}{2}{3}{4}{0}","ru":"r{4}"}}"""))
        }
        try {
            SayKit.overrideLanguage(SayKitLanguage.German)
            TestSdk.drainLogic()
            assertEquals(SayKitLanguage.German, SayKit.currentLanguage)
            assertEquals("Willkommen, Ann!", SayKit.getLocalization("sk_welcome", "Ann").text)
            // t5 has no German text, so the English template is used: {0} to {4} give abcde and
            // the trailing {0} adds a, giving abcdea.
            assertEquals("abcdea", SayKit.getLocalization("t5", "a", "b", "c", "d", "e").text)
            assertTrue(SayKit.hasLocalization("t5"))
            assertFalse(SayKit.hasLocalization("t5 "))
            launchJob { AppUpdatePopupShower(ServiceLocator.registry).showPopup() }
            // The update dialog's title is in German, and its positive button opens the store
            // page.
            dialog("Update verfügbar").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(store, opened())
            SayKit.Debug.changeLanguage(SayKitLanguage.Russian)
            TestSdk.drainLogic()
            // The debug language switches to Russian: r{4} with e as the fifth argument gives re.
            assertEquals("re", SayKit.getLocalization("t5", "a", "b", "c", "d", "e").text)
            // A new manager still reads German, so the override is stored while the debug language
            // is not.
            assertEquals(SayKitLanguage.German, LanguageManagerImpl().currentLanguage)
            val locale = Locale.getDefault()
            Locale.setDefault(Locale.CHINA)
            try {
                // With a Chinese default locale the privacy link gets the -cn ending; the locale
                // is restored before the default check below.
                assertTrue(SayKit.getPrivacyPolicyLink().endsWith("/privacy-policy-cn"))
            } finally {
                Locale.setDefault(locale)
            }
            assertTrue(SayKit.getPrivacyPolicyLink().endsWith("/privacy-policy"))
        } finally {
            debug.set(manager, null)
            KeyValueStore.putString("SAYKIT_LANGUAGE", null)
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun catalogueEntryOpensItsUrlAndCloseIsHeard() {
        val closed = AtomicReference<String>()
        SayKit.NonPublic.SayCatalogue.show("menu-x", null) { closed.set(it) }
        val dialog = dialog("More games")
        assertEquals("Tower Run", dialog.listView.adapter.getItem(1))
        // Clicking the entry opens its url, then the close callback gets the place name that was
        // passed to show.
        shadowOf(dialog).clickOnItem(1)
        assertEquals("https://studio.example/games/tower", opened())
        assertTrue(TestSdk.idleUntil { closed.get() == "menu-x" })
        SayKit.NonPublic.SayCatalogue.trackOffer("src-x")
        assertTrue(TestSdk.events("saycatalogue_offer").any { it["extra1"] == JsonPrimitive("src-x") })
    }
}
