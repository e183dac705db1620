/*
 * Loads, tracks and displays banner ads. BannerManager collects chosen banner views from a
 * channelFlow built on BannerChooserFlow and places them in a bottom container added to the
 * current activity, while its events flow feeds display and choice reports. Web banners come from
 * a MaxAdView and native ones from MaxNativeAdLoader; both turn listener callbacks into flow
 * items. A loader can therefore await the first load result and later stream revenue and click
 * events through WebBanner's filtered flows. AdBannerNoFillTracker records when neither loader
 * holds a banner.
 */
package pellevan.saykit.ads

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.shared.util.asString

/** Timeouts below this are raised to it. */
val MIN_REFRESH_TIMEOUT: Duration = 10.seconds

/**
 * Alternate names for the types they point to; each name is the same type as its target.
 */
typealias BannerContext = ServiceRegistry
typealias BannerLoader = BannerLoaderDependencies
typealias AdItem = WebBanner
typealias LoadedBanner = WebBanner
typealias BannerLoaded = BannerLoadResult.Loaded
typealias BannerFailed = BannerLoadResult.Error

/**
 * The two steps of a loader: initIfNeeded binds it to an SDK, unit, type and format, then each
 * load call returns one result.
 */
interface BannerLoaderDependencies {
    suspend fun initIfNeeded(appLovinSdk: AppLovinSdk, adId: String, type: AdType, format: MaxAdFormat)
    suspend fun load(extras: Map<String, String>?, localExtras: Map<String, Any?>?): BannerLoadResult
}

/** The controller's call forms: binding the loader to its unit, and loading with custom params (null ones left out). */
suspend fun BannerLoader.load(appLovinSdk: AppLovinSdk, adId: String, type: AdType, format: MaxAdFormat) =
    initIfNeeded(appLovinSdk, adId, type, format)

/**
 * Entries with null values are dropped, so {a=1, b=null} becomes {a=1}; the second map is passed
 * through as local extras.
 */
suspend fun BannerLoader.load(customParams: Map<String, String?>, amazonResponse: Map<String, Any?>?): BannerLoadResult {
    val extras = buildMap { customParams.forEach { (key, value) -> if (value != null) put(key, value) } }
    return load(extras, amazonResponse)
}

sealed class BannerLoadResult {
    class Loaded(val banner: WebBanner) : BannerLoadResult()
    class Error(val error: MaxError) : BannerLoadResult()
}

/** What an ad view or native loader reports: its load result, then revenue-paid and click events. */
sealed class LoadResult {
    /**
     * view is set only by the native listener; web results leave it null.
     */
    class Loaded(val ad: MaxAd, val view: View? = null) : LoadResult()
    class Error(val error: MaxError) : LoadResult()
}

class RevenuePaidEvent(val ad: MaxAd)
class ClickEvent(val ad: MaxAd)

/** One loaded banner: its ad, its events, its view and the job that listens to the view. */
class WebBanner(
    val ad: MaxAd,
    val primaryEvents: Flow<MaxAd>,
    val secondaryEvents: Flow<MaxAd>,
    val type: AdType,
    val view: View,
    val loader: BannerLoaderDependencies,
    val job: Job,
) {
    val adView: View get() = view
    val networkName: String? get() = ad.networkName
    /**
     * Both loadDuration and loadTime come from the ad's request latency in milliseconds, so 850
     * gives 850 ms.
     */
    val loadDuration: Duration get() = ad.requestLatencyMillis.milliseconds
    val loadTime: Duration get() = loadDuration
    var floor: Float? = null
    var floorIndex: Int? = null
    var floorCoef: Float? = null
    var bothLoaded = false

    fun applyFloor(floor: Float?, floorPriceIndex: Int?, floorCoefficient: Float?) {
        this.floor = floor
        floorIndex = floorPriceIndex
        floorCoef = floorCoefficient
    }
}

class BannerEvent(
    val ad: MaxAd,
    val type: AdType,
    val adView: View,
    val networkName: String?,
    val loadDuration: Duration,
    val otherHeld: Boolean,
)

class BannerShownEvent(
    val refreshTimeout: Duration,
    val ad: MaxAd,
    val type: AdType,
    val revenues: List<Float>,
    val bothLoaded: Boolean,
    val floor: Float?,
    val floorCoef: Float?,
    val loadTime: Duration,
)

/**
 * handle serializes both revenue lists to JSON for the banner_choice event.
 */
class BannerChoiceEvent(val isNative: Boolean, val nativeRevenues: List<Double>, val bannerRevenues: List<Double>)

/**
 * Keeps only revenue-paid events from the mixed event stream and yields their ads.
 */
class PrimaryEventFilter(source: Flow<Any?>) : Flow<MaxAd> by source.filterIsInstance<RevenuePaidEvent>().map({ it.ad })

/**
 * Keeps only click events from the mixed event stream and yields their ads.
 */
class SecondaryEventFilter(source: Flow<Any?>) : Flow<MaxAd> by source.filterIsInstance<ClickEvent>().map({ it.ad })

/**
 * The body for flow { }: it re-emits the filtered ads to whoever collects the banner's event flow;
 * SecondaryEventsBlock does the same for clicks.
 */
class PrimaryEventsBlock(private val filter: PrimaryEventFilter) : suspend (FlowCollector<MaxAd>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<MaxAd>) = collector.emitAll(filter)
}

class SecondaryEventsBlock(private val filter: SecondaryEventFilter) : suspend (FlowCollector<MaxAd>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<MaxAd>) = collector.emitAll(filter)
}

/**
 * Listens to the ad view from its creation, so no answer is missed, and emits its load results and
 * later events until the job is cancelled.
 */
class WebViewLoadBlock(
    private val loader: BannerWebLoader,
    webView: MaxAdView,
    private val loadResultFlow: MutableSharedFlow<Any>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Unlimited capacity, so trySend from the listener callbacks succeeds without suspending and
     * nothing is dropped before invoke starts draining.
     */
    private val events = Channel<Any>(Channel.UNLIMITED)

    init {
        webView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) { events.trySend(LoadResult.Loaded(ad)) }
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) { events.trySend(LoadResult.Error(error)) }
            override fun onAdClicked(ad: MaxAd) { events.trySend(ClickEvent(ad)) }
            override fun onAdDisplayed(ad: MaxAd) = Unit
            override fun onAdHidden(ad: MaxAd) = Unit
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = Unit
            override fun onAdExpanded(ad: MaxAd) = Unit
            override fun onAdCollapsed(ad: MaxAd) = Unit
        })
        webView.setRevenueListener { ad -> events.trySend(RevenuePaidEvent(ad)) }
    }

    override suspend fun invoke(scope: CoroutineScope) {
        // Drains the channel in arrival order into loadResultFlow; the channel is not closed in
        // this class, so the loop ends only when the coroutine is cancelled.
        for (event in events) {
            loader.logger.log("[AdBannerWebLoader][event] $event")
            loadResultFlow.emit(event)
        }
    }
}

/** Starts the ad view's load once the load results are collected. */
class WebViewStartBlock(private val webView: MaxAdView) : suspend (FlowCollector<Any>) -> Unit {
    /**
     * Emits nothing; calling loadAd is its only effect, and results arrive through the listener
     * set in WebViewLoadBlock.
     */
    override suspend fun invoke(collector: FlowCollector<Any>) = webView.loadAd()
}

// --- Native banners ---

class NativeAdController(val loader: MaxNativeAdLoader, val dependencies: ServiceRegistry) {
    /**
     * Has no replay or extra buffer: emit waits until every subscriber takes the item, and an item
     * emitted while no one is subscribed is lost, so subscribers must be active before the load
     * starts.
     */
    val events = MutableSharedFlow<Any?>()
}

/** Sends the native loader's load result and later events, after starting its load. */
class NativeAdLoadProducer(private val loader: MaxNativeAdLoader) : suspend (ProducerScope<Any?>) -> Unit {
    /**
     * Sets the listeners before loadAd so the first answer reaches the channel; awaitClose keeps
     * the producer alive for later events and destroys the loader when collection stops.
     */
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        loader.setNativeAdListener(object : MaxNativeAdListener() {
            // trySend does not suspend, so the SDK callbacks do not block; if the channel is full
            // or closed, the item is dropped.
            override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) { scope.trySend(LoadResult.Loaded(ad, nativeAdView)) }
            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) { scope.trySend(LoadResult.Error(error)) }
            override fun onNativeAdClicked(ad: MaxAd) { scope.trySend(ClickEvent(ad)) }
        })
        loader.setRevenueListener { ad -> scope.trySend(RevenuePaidEvent(ad)) }
        loader.loadAd()
        scope.awaitClose { loader.destroy() }
    }
}

/** Marks the native banner as loaded or not on the no-fill tracker. */
class NativeAdResultHandler(private val owner: NativeAdController) : suspend (Any?) -> Unit {
    override suspend fun invoke(value: Any?) {
        // Only load results change the flag; revenue and click events pass through with no effect.
        if (value !is LoadResult) return
        val tracker = owner.dependencies.bannerNoFillTracker
        tracker.dependencies.logger.log("[AdBannerNoFillTracker][native] loaded=${value is LoadResult.Loaded}")
        // The tracker's combined flag sees the change, so a failed native load while no web banner
        // is held starts the no-fill timer.
        tracker.nativeLoaded.value = value is LoadResult.Loaded
    }
}

class NativeBannerLoader(delegate: ServiceRegistry) : BannerLoaderDependencies, AppDependencies by delegate {
    private val registry = delegate
    private lateinit var appLovinSdk: AppLovinSdk
    private lateinit var adUnitId: String
    private lateinit var bannerType: AdType
    /**
     * Guards load and keeps the first binding, so later initIfNeeded calls with other ids are
     * ignored.
     */
    private var initialized = false

    override suspend fun initIfNeeded(appLovinSdk: AppLovinSdk, adId: String, type: AdType, format: MaxAdFormat) {
        if (initialized) return
        logger.log("[AdNativeLoader][initIfNeeded] adId=$adId, type=$type, format=$format")
        this.appLovinSdk = appLovinSdk
        this.adUnitId = adId
        this.bannerType = type
        initialized = true
    }

    override suspend fun load(extras: Map<String, String>?, localExtras: Map<String, Any?>?): BannerLoadResult {
        // Calling load before initIfNeeded throws IllegalStateException.
        if (!initialized) error("[AdNativeLoader] Loader is not initialized. Call initIfNeeded() first")
        logger.log("[AdNativeLoader][load] type=$bannerType, extras=$extras, localExtras=$localExtras")
        // A new native loader per call, so each load has its own listeners, event flow and job.
        val nativeLoader = MaxNativeAdLoader(adUnitId, appLovinSdk, context).apply {
            extras?.forEach { (k, v) -> setExtraParameter(k, v) }
            localExtras?.forEach { (k, v) -> setLocalExtraParameter(k, v) }
        }
        val controller = NativeAdController(nativeLoader, registry)
        // Subscribed before the collector job runs, so the first result cannot be missed.
        val results = flow<Any?> { controller.events.collect(ResultOnlyCollector(this)) }
        lateinit var job: Job
        // first() takes the first item the results flow yields and casts it to LoadResult; the job
        // handle is kept so a loaded banner can be released later and a failed load cancelled
        // right away.
        val result = flow<Any?> { job = launchJob { NativeAdCollector(controller).collect() }; emitAll(results) }.first() as LoadResult
        return when (result) {
            is LoadResult.Error -> {
                job.cancel()
                BannerLoadResult.Error(result.error)
            }
            is LoadResult.Loaded -> BannerLoadResult.Loaded(
                WebBanner(
                    result.ad,
                    flow(PrimaryEventsBlock(PrimaryEventFilter(controller.events))),
                    flow(SecondaryEventsBlock(SecondaryEventFilter(controller.events))),
                    bannerType,
                    result.view ?: MaxNativeAdView(context),
                    this,
                    job,
                )
            )
        }
    }
}

// --- Amazon ---

class AmazonAdError(val error: AdError)
class AmazonAdResponse(val response: DTBAdResponse)

object AmazonDtbAdLoader {
    /** Requests an APS bid for the slot; the error or the response is posted to readySignal. */
    fun loadAd(size: AppLovinSdkUtils.Size, slotId: String, readySignal: MutableStateFlow<Any?>, logger: Logger) {
        logger.log("[AmazonDtbAdLoader][loadAd] slotId=$slotId, size=${size.width}x${size.height}")
        val request = DTBAdRequest()
        request.setSizes(DTBAdSize(size.width, size.height, slotId))
        request.loadAd(object : DTBAdCallback {
            override fun onSuccess(response: DTBAdResponse) { readySignal.value = AmazonAdResponse(response) }
            override fun onFailure(error: AdError) {
                logger.log("[AmazonDtbAdLoader][onFailure] ${error.message}")
                readySignal.value = AmazonAdError(error)
            }
        })
    }
}

// --- Banner state shared by the loaders ---

class BidState {
    val lock = Any()
    /**
     * Both floor lists are read from the config current at each call and may be null.
     */
    val nativeBids: List<Float>? get() = RemoteConfigStore.config.ads_settings.native_floors
    fun bidFloors(): List<Float>? = RemoteConfigStore.config.ads_settings.banner_floors
}

class AdsOverrides {
    val lock = Any()
    var bannerFloorCoef: Float? = null
}

/** Times how long no banner could be shown: from the moment neither loader holds one until the next impression. */
class AdBannerNoFillTracker {
    val dependencies get() = ServiceLocator.registry
    @Volatile
    var noFillStartTime: Duration? = null
    val webLoaded = MutableStateFlow(false)
    val nativeLoaded = MutableStateFlow(false)

    /**
     * Merges the two flags into one any-loaded value and collects until cancelled; for example,
     * web=false and native=false with no start time records the current duration.
     */
    suspend fun track() = combine(webLoaded, nativeLoaded) { web, native -> web || native }.collect { loaded ->
        if (!loaded && noFillStartTime == null) {
            dependencies.logger.log("[AdBannerNoFillTracker][startTime]")
            noFillStartTime = dependencies.currentDuration.value
        }
    }
}

/** Shows the chosen banners in a bottom container on the current activity until it is stopped. */
class BannerManager(val dependencies: ServiceRegistry) {
    val revenues = mutableListOf<Float>()
    /**
     * extraBufferCapacity 16 lets up to 16 emissions wait without suspending the emitter while
     * handle is busy.
     */
    val events = MutableSharedFlow<Any>(extraBufferCapacity = 16)
    val refreshRequest = MutableStateFlow(0)
    private var job: Job? = null
    private var container: FrameLayout? = null
    /**
     * Captured at construction; display reports send the time elapsed since then.
     */
    private val startedAt = dependencies.currentDuration.value

    fun start() {
        job = dependencies.scope.launch {
            // UNDISPATCHED subscribes immediately on the current thread, so events emitted later
            // in this coroutine are not missed.
            launch(start = CoroutineStart.UNDISPATCHED) { events.collect { handle(it) } }
            launch { dependencies.bannerNoFillTracker.track() }
            // Suspends until notifyMediationInitialized turns ads on.
            AdsManager.isEnabled.first { it }
            MaxSdkManager.initBannerLoaders(dependencies.nativeLoader(), dependencies.bannerLoader())
            // Each chosen view is placed on the main thread; collection lasts until the job is
            // cancelled.
            channelFlow(BannerChooserFlow(this@BannerManager)).collect { view -> withContext(Dispatchers.Main) { show(view) } }
        }
    }

    fun stop() {
        // Cancels loading and listening first, then removes the container on the main thread and
        // clears it there, so a later show builds a new container.
        job?.cancel()
        dependencies.scope.launch(Dispatchers.Main) {
            container?.let { (it.parent as? ViewGroup)?.removeView(it) }
            container = null
        }
    }

    private fun show(view: View) {
        // With no current activity, the view is not shown.
        val activity = ServiceLocator.activityObserver.value.activity ?: return
        // The container is created once, on first use, and added to the activity's content at the
        // bottom with the banner height.
        val bannerContainer = container ?: FrameLayout(activity).also {
            activity.addContentView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BannerSize.getBackgroundBannerSize(), Gravity.BOTTOM))
            container = it
        }
        (view.parent as? ViewGroup)?.removeView(view)
        bannerContainer.removeAllViews()
        bannerContainer.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private suspend fun handle(event: Any) {
        when (event) {
            is BannerShownEvent -> {
                // Native types use the native floor list and all other types use the banner
                // floors; each floor is turned into a string.
                val native = event.type == AdType.NativeBase || event.type == AdType.NativeBidding
                val bidState = dependencies.bidState
                val floors = (if (native) bidState.nativeBids else bidState.bidFloors())?.map { it.asString }
                MaxSdkManager.notifyBannerDisplayed(
                    dependencies.currentDuration.value - startedAt,
                    event.ad,
                    AdUnitInfo(event.type.value),
                    floors,
                    event.floor,
                    null,
                    event.floorCoef,
                    event.bothLoaded,
                )
            }
            is BannerChoiceEvent -> dependencies.eventSender().sendEvent(
                "banner_choice",
                param1 = if (event.isNative) 1 else 0,
                extra1 = dependencies.gson.toJson(event.nativeRevenues),
                extra2 = dependencies.gson.toJson(event.bannerRevenues),
            )
        }
    }

    /** Revenue paid by the shown banner reaches the game's callback. */
    suspend fun observeImpression(banner: LoadedBanner) = banner.primaryEvents.collect { ad ->
        withContext(Dispatchers.Main) { AdsManager.bannerRevenuePaidCallback?.onBannerRevenuePaid(MaxSdkManager.revenuePaidJson(ad)) }
    }

    /**
     * Each click on this banner sends one banner_click event with the ad's unit id and the banner
     * type's value.
     */
    suspend fun observeClicks(banner: LoadedBanner) = banner.secondaryEvents.collect { ad ->
        dependencies.eventSender().sendEvent("banner_click", extra1 = ad.adUnitId, extra2 = banner.type.value)
    }

    fun release(banner: LoadedBanner) {
        // Cancelling the job stops listening to the banner; a web view is destroyed on the main
        // thread because views belong to the UI thread.
        banner.job.cancel()
        (banner.view as? MaxAdView)?.let { view -> dependencies.scope.launch(Dispatchers.Main) { view.destroy() } }
    }
}

class AdUnitInfo(val placement: String)
