/*
 * Drives one end-to-end run under Robolectric. A stub backend is started, and its URL is published
 * as the system property that the activity reads in onCreate. The run then polls the SDK through
 * init, localization, interstitial, rewarded, banner and session-recording calls and prints each
 * outcome. Every wait goes through idleUntil, which drains the main looper so that callbacks
 * posted to it run.
 */
package example

import android.os.Looper
import android.widget.FrameLayout
import backend.StubBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitInitState
import pellevan.saykit.ads.ServiceLocator
import unity.extension.smartlookbridge.SmartlookUnityBridge
import com.smartlook.android.core.api.Smartlook

/** Runs the example activity on Robolectric against StubBackend and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * Checks done, drains the paused main looper and sleeps 20 ms, repeating until done returns
     * true or the deadline passes. A timeout returns silently, so later prints show whatever state
     * was reached. For example, seconds = 20 sets the deadline 20000 ms ahead.
     */
    private fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        StubBackend(File("stubs/backend/config.json")).start().use { backend ->
            System.setProperty("saykit.server", backend.url)
            // The property set just above is read in onCreate, so it must be set before the
            // activity is built; setup() then drives the activity through its creation callbacks.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            idleUntil { SayKit.getInitState() == SayKitInitState.Done }
            println("init state: " + SayKit.getInitState())
            println("config timestamp: " + SayKit.getRequestConfigTimestamp())
            println("localization: " + SayKit.getLocalization("sk_welcome", "Player").text)

            SayKit.trackLevelStarted(1)
            SayKit.trackLevelCompleted(1, score = 120)
            var interstitialClosed = false
            // Availability depends on an ad having loaded, so the run waits for it instead of
            // showing at once.
            idleUntil { SayKit.isInterstitialAvailable("level_end") }
            println("interstitial shown: " + SayKit.showInterstitial("level_end") { interstitialClosed = true })
            idleUntil { interstitialClosed }
            println("interstitial closed: $interstitialClosed")

            var rewardedEarned: Boolean? = null
            idleUntil { SayKit.isRewardedAvailable("bonus") }
            println("rewarded shown: " + SayKit.showRewarded("bonus") { earned -> rewardedEarned = earned })
            idleUntil { rewardedEarned != null }
            println("rewarded earned: $rewardedEarned")

            val banners = mutableListOf<String>()
            SayKit.Callbacks.setBannerDisplayedCallback { json -> banners += json }
            SayKit.showBanner()
            idleUntil { banners.isNotEmpty() }
            val content = activity.findViewById<FrameLayout>(android.R.id.content)!!
            println("banner displayed: " + banners.first() + ", views in the activity: " + content.childCount)
            // Waits up to 30 s for a second displayed callback; getOrNull prints null if none
            // arrives.
            idleUntil(30) { banners.size > 1 }
            println("banner after the refresh timeout: " + banners.getOrNull(1))
            SayKit.hideBanner()
            // hideBanner removes the container in a coroutine on the main dispatcher, so the
            // looper must be idled before the child count drops.
            idleUntil(5) { content.childCount == 0 }
            println("views in the activity after hideBanner: " + content.childCount)

            // Exercises the recording bridge, then reads the same singleton back to print what the
            // calls stored.
            SmartlookUnityBridge.init("example-project-key", 2)
            SmartlookUnityBridge.setUserIdentifier("player-1")
            SmartlookUnityBridge.setUserProperty("tier", "gold")
            SmartlookUnityBridge.startRecord()
            SmartlookUnityBridge.trackEvent("level_started", "level", "1")
            SmartlookUnityBridge.stopRecord()
            val smartlook = Smartlook.getInstance()
            println("smartlook: key=" + smartlook.preferences.projectKey + ", frame rate=" + smartlook.preferences.frameRate +
                ", user=" + smartlook.user.identifier + ", properties=" + smartlook.user.properties +
                ", recording=" + smartlook.state.status.isRecording() + ", events=" + smartlook.events.map { it.name + " " + it.properties })

            // Flushes queued events so that the backend list printed next includes the events sent
            // during the run.
            runBlocking { ServiceLocator.eventSender.value.flush() }
            println("events at the backend:")
            backend.events().forEach { println("  $it") }
        }
    }
}
