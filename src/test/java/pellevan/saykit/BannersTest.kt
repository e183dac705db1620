/*
 * Robolectric tests for the banner pipeline: showing and hiding banners in the activity, the load
 * controller that loads a base unit and then a bidding unit with floors, and the chooser that
 * picks the top-revenue banner and sets floors and refresh timeouts. FakeLoader scripts load
 * answers by error code, so the controller's floor handling can be read from a log of requested
 * values. fill resets the shared native and web controllers on the logic scope and waits until
 * they hold loaded ads. chooser runs BannerChooserFlow while collecting BannerManager events, so
 * tests that choose a banner call fill first.
 */
package pellevan.saykit

import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.*
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.ads.*

/** Answers each load with the next code of its list (none: loaded) and logs "id:floor". */
private class FakeLoader(val id: String, val log: MutableList<String>, vararg codes: Int) : BannerLoaderDependencies {
    // Error codes still to answer with, taken front to back; tests append to it between loads.
    val codes = codes.toMutableList()
    override suspend fun initIfNeeded(appLovinSdk: AppLovinSdk, adId: String, type: AdType, format: MaxAdFormat) = Unit
    override suspend fun load(extras: Map<String, String>?, localExtras: Map<String, Any?>?): BannerLoadResult {
        log += "$id:${extras?.get("jC7Fp")}"
        // Takes the next scripted code and fails with it; once the list is empty, each load
        // succeeds.
        codes.removeFirstOrNull()?.let { return BannerLoadResult.Error(MaxErrorImpl(it, "error")) }
        val ad = StubAd(0.1, id, null, null, MaxAdFormat.BANNER, 1)
        // A successful load wraps a stub ad with revenue 0.1 in a WebBanner over a fresh View and
        // Job.
        return BannerLoaded(WebBanner(ad, emptyFlow(), emptyFlow(), AdType.BannerBase, View(ServiceLocator.context.value), this, Job()))
    }
}

@RunWith(RobolectricTestRunner::class)
class BannersTest {
    private val native get() = ServiceLocator.nativeLoadController.value
    private val web get() = ServiceLocator.webLoadController.value
    private val logic get() = ServiceLocator.coroutineScopeLogic.value
    private lateinit var activity: TestActivity

    @Before
    fun setUp() {
        activity = TestSdk.start()
        // Hides any banner an earlier test left shown and clears the stub network's no-fill list
        // before waiting for ads to be enabled.
        SayKit.hideBanner()
        StubAdNetwork.noFill.clear()
        assertTrue(TestSdk.idleUntil { AdsManager.isEnabled.value })
    }

    @After
    fun tearDown() = TestSdk.restoreConfig()

    /** Empties both loaders (Robolectric drops queued load answers between tests), refills them with these revenues. */
    private fun fill(vararg revenues: Double) {
        // Revenues go by position to native-base, banner-base and banner-bidding, so callers must
        // pass three values.
        listOf("native-base", "banner-base", "banner-bidding").forEachIndexed { i, id -> StubAdNetwork.revenue[id] = revenues[i] }
        // Runs on the logic scope so the reset does not race the controllers' own coroutines;
        // initBannerLoaders runs before the reset and each load.
        val reset = logic.launch {
            MaxSdkManager.initBannerLoaders(native, web)
            for (c in listOf(native, web)) {
                // Cancels any running load and clears the held ads and the base floor, so the
                // following load(null, null) starts from nothing.
                c.loadJob?.cancel()
                c.loadInProgress = false
                c.loadedBanner = null
                c.loadedBiddingBanner = null
                c.baseFloor = null
                c.load(null, null)
            }
        }
        assertTrue(TestSdk.idleUntil {
            // Native bidding is not waited for; web must also be idle, so later steps see a
            // settled controller.
            reset.isCompleted && native.baseAd != null && web.baseAd != null && web.biddingAd != null && !web.loadInProgress
        })
    }

    @Test
    fun showBannerShowsRefreshedBannersAndHideRemovesThem() {
        fill(0.001, 0.001, 0.001)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val displayed = CopyOnWriteArrayList<String>()
        var paid = ""
        SayKit.Callbacks.setBannerDisplayedCallback { displayed += it }
        SayKit.Callbacks.setBannerRevenuePaidCallback { paid = it }
        val imps = TestSdk.events("banner_imp").size
        fun banner() = (content.getChildAt(0) as? ViewGroup)?.getChildAt(0)
        SayKit.showBanner()
        // Waits for both the banner view and the revenue-paid callback, since the first shown
        // banner triggers both.
        assertTrue(TestSdk.idleUntil { banner() != null && paid.isNotEmpty() })
        val first = banner()!!
        // The banner sits in a container whose height must equal the background banner size.
        assertEquals(SayKit.getBackgroundBannerSize(), (first.parent as View).layoutParams.height)
        // A refresh puts a different view in place; two displayed callbacks and at least two more
        // banner_imp events confirm it.
        assertTrue(TestSdk.idleUntil(20) { banner() !== first && displayed.size >= 2 })
        assertTrue(TestSdk.events("banner_imp").size >= imps + 2)
        SayKit.hideBanner()
        assertTrue(TestSdk.idleUntil { content.childCount == 0 })
    }

    @Test
    fun loadControllerLoadsBaseThenBiddingAndDropsTheFloorOnNoFill() {
        val log = CopyOnWriteArrayList<String>()
        val base = FakeLoader("base", log, 204)
        val bid = FakeLoader("bid", log, 204)
        // Built on its own over the fake loaders, apart from the shared controllers.
        val c = AdBannerLoadController(AdType.BannerBase, AdType.BannerBidding, base, bid, ServiceLocator.registry)
        fun load(floor: Float, coef: Float? = null) {
            runBlocking { c.load(floor, coef) }
            TestSdk.drainLogic()
        }
        runBlocking { c.initIfNeeded(MaxSdkManager.appLovinSdk()!!, MaxAdFormat.BANNER, listOf("bid", "base"), null) }
        // Config floors [0.5, 0.2]; the base floor is 0.5 * 2 * 1000 and its no-fill retries without it.
        load(0.5f, 2f)
        // Base asks for 1000.0, gets 204 and retries with no floor, which loads; bidding then asks
        // for 0.5, gets 204 and loads at the next floor 0.2, leaving floorIndex 1.
        assertEquals(listOf("base:1000.0", "base:null", "bid:0.5", "bid:0.2"), log)
        assertNull(c.baseFloor)
        assertEquals(1, c.biddingAd!!.floorIndex)
        // Both held: nothing loads. A cleared base reloads alone; -5001 also drops the floor.
        load(0.4f)
        base.codes += -5001
        // Only the base is cleared, so the next load touches the base unit alone.
        c.clearLoadedBanner("base")
        assertNotNull(c.biddingAd)
        load(0.3f)
        // With no coefficient the floor is 0.3 * 1000 = 300.0; -5001 makes it retry without a
        // floor, as 204 did.
        assertEquals(listOf("base:300.0", "base:null"), log.drop(4))
        // Another error keeps the floor; with no base the bidding unit loads once, without floor.
        base.codes += 500
        c.clearLoadedBanner("bid")
        assertNotNull(c.baseAd)
        c.clearLoadedBanner("base")
        load(0.3f)
        // Cancels the controller's load job, so no further loads run.
        c.loadJob!!.cancel()
        // Error 500 ends the base attempt with no retry; bidding, now without a base, then loads
        // once with no floor, and the floor 0.3 stays.
        assertEquals(listOf("base:300.0", "bid:null"), log.drop(6))
        assertEquals(0.3f, c.baseFloor)
    }

    @Test
    fun awaitLoadedEndsOnAFailedAttempt() {
        // Both units answer 204 twice, so no load can succeed.
        val failing = FakeLoader("none", CopyOnWriteArrayList(), 204, 204)
        val c = AdBannerLoadController(AdType.NativeBase, AdType.NativeBidding, failing, failing, ServiceLocator.registry)
        val waited = logic.launch {
            c.initIfNeeded(MaxSdkManager.appLovinSdk()!!, MaxAdFormat.NATIVE, listOf("none"), null)
            c.load(null, null)
            // Returns once the failed attempt ends, without a loaded ad.
            c.awaitLoaded()
        }
        assertTrue(TestSdk.idleUntil { waited.isCompleted })
        c.loadJob!!.cancel()
        assertNull(c.baseAd)
    }

    private fun chooser(m: BannerManager, seen: MutableList<Any>): () -> Unit {
        // UNDISPATCHED subscribes before the chooser starts, so no early event is missed.
        val sub = logic.launch(start = CoroutineStart.UNDISPATCHED) { m.events.collect { seen += it } }
        val job = logic.launch { channelFlow(BannerChooserFlow(m)).collect {} }
        // Cancels the chooser and drains the logic queue before dropping the subscriber, so events
        // sent while the chooser stops are still collected.
        return { job.cancel(); TestSdk.drainLogic(); sub.cancel() }
    }

    private fun chooseOnce(vararg revenues: Double, ads: Map<String, Int>): Pair<BannerShownEvent, BannerChoiceEvent> {
        // Overrides ad settings for this choice only; tearDown restores the config.
        TestSdk.editConfig { j -> ads.forEach { (k, v) -> j.getAsJsonObject("ads_settings").addProperty(k, v) } }
        fill(*revenues)
        val seen = CopyOnWriteArrayList<Any>()
        val stop = chooser(BannerManager(ServiceLocator.registry), seen)
        assertTrue(TestSdk.idleUntil { seen.any { it is BannerShownEvent } })
        stop()
        // single() fails if the chooser shows or chooses more than once before it is stopped.
        return seen.filterIsInstance<BannerShownEvent>().single() to seen.filterIsInstance<BannerChoiceEvent>().single()
    }

    @Test
    fun chooserTakesTheTopRevenueWithItsFloorTypeAndRefreshTimeout() {
        // Type 1: the higher base revenue is the floor; a web timeout below the minimum is raised.
        var (shown, choice) = chooseOnce(0.3, 0.4, 0.9, ads = mapOf("banner_floor_type" to 1, "banner_refresh_timeout" to 5))
        // Revenues are native 0.3, web base 0.4 and bidding 0.9: the bidding banner wins, and the
        // web controller, whose banner is shown, gets the higher base revenue 0.4 as floor with
        // coefficient 1.2.
        assertEquals("banner-bidding", shown.ad.adUnitId)
        assertEquals(MIN_REFRESH_TIMEOUT, shown.refreshTimeout)
        assertEquals(0.4f to 1.2f, web.baseFloor to web.floorCoefficient)
        assertNull(native.baseFloor)
        // A missing native bidding ad counts as -1.0; each list holds bidding first, then base.
        assertEquals(listOf(-1.0, 0.3) to listOf(0.9, 0.4), choice.nativeRevenues to choice.bannerRevenues)
        assertTrue(TestSdk.events("sk_warning").any { "getWebRefreshTimeout] timeout=5s" in it["extra1"].asString })
        // Type 2: the lower; a native ad over native_max_cost % above the banners: native max timeout.
        shown = chooseOnce(0.8, 0.5, 0.2, ads = mapOf("banner_floor_type" to 2, "native_refresh_timeout" to 25)).first
        assertEquals("native-base", shown.ad.adUnitId)
        assertEquals(25.seconds, shown.refreshTimeout)
        assertEquals(0.5f, native.baseFloor)
        assertNull(web.baseFloor)
        // Within native_max_cost %: the native min timeout.
        shown = chooseOnce(0.55, 0.5, 0.2, ads = mapOf("native_refresh_min_timeout" to 12)).first
        assertEquals(12.seconds, shown.refreshTimeout)
    }

    @Test
    fun managerKeepsTheLastTenRevenues() {
        fill(0.1, 0.1, 0.1)
        val m = BannerManager(ServiceLocator.registry)
        val seen = CopyOnWriteArrayList<Any>()
        val stop = chooser(m, seen)
        var r = 0.0
        assertTrue(TestSdk.idleUntil {
            // Each polling round raises all stub revenues by 0.01 and bumps refreshRequest to
            // force another choice, until twelve banners have been shown.
            r += 0.01
            StubAdNetwork.revenue.replaceAll { _, _ -> r }
            m.refreshRequest.value++
            seen.count { it is BannerShownEvent } >= 12
        })
        stop()
        val revenues = seen.filterIsInstance<BannerShownEvent>().map { it.ad.revenue.toFloat() }
        // Only the latest ten shown revenues remain, as floats, oldest first.
        assertEquals(revenues.takeLast(10), m.revenues)
    }
}
