/*
 * Robolectric tests for SayKit start-up, remote config fetching and migration, the GDPR consent
 * popup, the identifiers and level copied into every event, and the stored log switch. Each test
 * starts the SDK through TestSdk. Tests that edit the config or stored values put them back in
 * finally blocks, so later tests see the default state. Internal SDK state is reached through
 * ServiceLocator, and once through reflection, to set up cases the public API cannot reach.
 */
package pellevan.saykit

import android.app.AlertDialog
import android.content.ContextWrapper
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.ads.*

@RunWith(RobolectricTestRunner::class)
class ConfigConsentIdsTest {
    // Current time in whole seconds, the unit these tests use for stored request and terms times.
    private fun now() = TimeUtils.currentSeconds().toInt()
    private fun sessions() = (ServiceLocator.storage.value as LocalStorageImpl).sessionCount

    @Test
    fun nullsThrowAndSetupRunsOnce() {
        TestSdk.start()
        val n = sessions()
        assertThrows(IllegalArgumentException::class.java) { SayKit.attachActivity<TestActivity>(null) }
        assertThrows(IllegalArgumentException::class.java) { SayKit.initIfNeeded(null) }
        // A second start must not run setup again, so the session count stays the same.
        TestSdk.start()
        assertEquals(n, sessions())
    }

    @Test
    fun answersMinusOneBeforeDone() {
        TestSdk.start()
        val init = ServiceLocator.initializer.value
        // Forces the initializer back to Initializing through reflection; the finally block
        // restores Done so later tests see a finished SDK.
        val state = SdkInitializerImpl::class.java.getDeclaredField("initState").apply { isAccessible = true }
        state.set(init, SayKitInitState.Initializing)
        try {
            assertEquals(-1, SayKit.getRequestConfigTimestamp())
            assertEquals(-1, SayKit.getSubscriptionExpirationTimestamp())
        } finally {
            state.set(init, SayKitInitState.Done)
        }
    }

    @Test
    fun configUpdateIsThrottledAndWritesTheVersionFile() {
        TestSdk.start()
        val file = File(SayKit.getRemoteConfigPath())
        // The stored config file is named after the app version.
        assertEquals("saykit_config_" + SayKit.RuntimeInfo.getAppVersion() + ".json", file.name)
        file.delete()
        val calls = AtomicInteger()
        SayKit.Callbacks.setRemoteConfigUpdatedCallback { calls.incrementAndGet() }
        // A last request 16 seconds ago lets the first request through; that request sets the time
        // anew, so the second one right after it is refused.
        RemoteConfigStore.lastUpdateRequestTime = now() - 16
        assertTrue(SayKit.requestRemoteConfigUpdate())
        assertFalse(SayKit.requestRemoteConfigUpdate())
        // Only the accepted request fires the callback, exactly once.
        assertTrue(TestSdk.idleUntil { calls.get() == 1 })
        assertTrue(file.readText().contains("coins_per_level"))
        assertEquals("""[{"key":"coins_per_level","value":"25"},{"key":"daily_bonus","value":"on"}]""", SayKit.getGameSettingsJson())
        // Resets the throttle so later tests can request updates.
        RemoteConfigStore.lastUpdateRequestTime = 0
    }

    @Test
    fun migrationAdoptsOnlyWhenNoConfigIsStored() {
        TestSdk.start()
        val file = File(SayKit.getRemoteConfigPath())
        // The migration source sits next to the live config file, under its own version name.
        val source = RemoteConfigStore.configFile(file.parentFile, "mig-0.9")
        val calls = AtomicInteger()
        SayKit.Callbacks.setRemoteConfigUpdatedCallback(true) { calls.incrementAndGet() }
        try {
            source.writeText("""{"runtime":{"timestamp":111}}""")
            // With no stored config the migration adopts the source, whose timestamp 111 becomes
            // the request timestamp.
            file.delete()
            SayKit.requestConfigMigration("mig-0.9")
            TestSdk.drainLogic()
            assertEquals(111, SayKit.getRequestConfigTimestamp())
            source.writeText("""{"runtime":{"timestamp":222}}""")
            SayKit.requestConfigMigration("mig-0.9")
            TestSdk.drainLogic()
            // A config is now stored, so the newer source with 222 is ignored, and the callback
            // has fired only once.
            assertEquals(111, SayKit.getRequestConfigTimestamp())
            assertEquals(1, calls.get())
        } finally {
            source.delete()
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun popupGivesConsentThatNewerTermsVoid() {
        val activity = TestSdk.start()
        fun terms(at: Int) = TestSdk.editConfig {
            // Turns GDPR on and dates the terms at the given second.
            it.getAsJsonObject("runtime").addProperty("gdpr_enabled", 1)
            it.getAsJsonObject("gdpr").addProperty("gdprTimestamp", at)
        }
        try {
            terms(now() - 100)
            assertTrue(SayKit.isGdprApplicable())
            val revokes = TestSdk.events("gdpr_revoke").size
            SayKit.revokeGdprConsent()
            assertEquals(revokes + 1, TestSdk.events("gdpr_revoke").size)
            assertFalse(SayKit.getGdprStatus())
            // The popup is shown from a coroutine; the dialog must be built on the current
            // activity.
            launchJob { (ServiceLocator.consentManager.value as ConsentManagerImpl).showPopupIfNeeded() }
            assertTrue(TestSdk.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Your privacy" })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertSame(activity, (dialog.context as ContextWrapper).baseContext)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(TestSdk.idleUntil { SayKit.getGdprStatus() })
            // Terms dated after the consent void it, so the status turns false without another
            // revoke.
            terms(now() + 1000)
            assertFalse(SayKit.getGdprStatus())
        } finally {
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun idsAndTrackLevelGoInEveryEvent() {
        TestSdk.start()
        // A random tag picks this test's screen event out of all the events sent so far.
        val tag = "ids-" + UUID.randomUUID()
        SayKit.setPlayerId("p-$tag")
        SayKit.setExperimentDeviceId("x-$tag")
        SayKit.Debug.overrideTrackLevel(4711)
        try {
            // Lets the setters finish on the logic scope before the event is built.
            TestSdk.drainLogic()
            SayKit.trackScreen(tag)
            val event = TestSdk.events("screen").single { tag in "$it" }
            assertEquals("p-$tag", event["player_id"].asString)
            assertEquals("x-$tag", event["experiment_device_id"].asString)
            assertEquals(SayKit.RuntimeInfo.getDeviceId(), event["device_id"].asString)
            assertEquals(4711, event["level"].asInt)
            val name = SayKit.Version.App.Name.getOriginal()
            // The full app name adds the config segment after a dash; a blank segment leaves the
            // original name.
            assertEquals("$name-b", SayKit.Version.App.Name.getFull())
            TestSdk.editConfig { it.getAsJsonObject("runtime").addProperty("segment", " ") }
            assertEquals(name, SayKit.Version.App.Name.getFull())
        } finally {
            // Removes the stored track level override so later events carry the real level.
            KeyValueStore.putString("SAYKIT_TRACK_LEVEL_OVERRIDE", null)
            TestSdk.restoreConfig()
        }
    }

    @Test
    fun logsSwitchIsStoredAndObeyed() {
        TestSdk.start()
        val logger = ServiceLocator.logger.value
        SayKit.Debug.setLogsEnabled(true)
        TestSdk.drainLogic()
        logger.log("logs-on-mark")
        // The switch is persisted in LocalConfig and read back here through a fresh load.
        assertTrue(LocalConfig().apply { load() }.logsEnabled)
        SayKit.Debug.setLogsEnabled(false)
        TestSdk.drainLogic()
        logger.log("logs-off-mark")
        val logs = ShadowLog.getLogsForTag("SayKit").map { it.msg }
        assertTrue("logs-on-mark" in logs)
        // Messages logged while logs are off never reach the SayKit log tag.
        assertFalse("logs-off-mark" in logs)
    }
}
