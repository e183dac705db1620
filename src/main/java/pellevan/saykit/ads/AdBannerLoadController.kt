/*
 * Loads up to two banners for one ad format, a base banner and a floor-priced bidding banner, and
 * holds them until a caller consumes them by ad unit id. initIfNeeded runs once: it splits the ad
 * ids into base and bidding units, prepares both loaders and, when an Amazon slot is given, starts
 * that request, which reports back through readySignal. loadIfNeeded then starts one background
 * job that repeats loadOnce with backoff. Each attempt loads the base banner after readySignal is
 * set, then walks the bidding floors, emits each new banner on loadResults and stores it in the
 * lock-guarded fields that clearLoadedBanner resets.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import pellevan.shared.util.asString
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

internal class AdBannerLoadController(
    val baseSource: AdType,
    val biddingSource: AdType,
    val baseLoader: BannerLoader,
    val biddingLoader: BannerLoader,
    context: BannerContext,
) : BannerDependencies by context {

    /**
     * Set before any check, so later calls return at once even when the first call found no usable
     * ids.
     */
    var initialized = false
    /**
     * Set and cleared by loadOnce; while true, loadIfNeeded skips.
     */
    var loadInProgress = false

    /**
     * True only after initIfNeeded found a base unit id; loadIfNeeded, loadOnce and awaitLoaded
     * all check it.
     */
    var readyToLoad = false
    /**
     * True only when a bidding unit and a non-empty floor list existed at init time; otherwise
     * loadOnce never loads a bidding banner.
     */
    var hasFloorBid = false
    /**
     * Every read and write of this field goes through lock.
     */
    var loadedBanner: AdItem? = null
        get() = synchronized(lock) { field }
        set(value) {
            synchronized(lock) { field = value }
        }
    var loadedBiddingBanner: AdItem? = null
        get() = synchronized(lock) { field }
        set(value) {
            synchronized(lock) { field = value }
        }
    var loadJob: Job? = null
    /**
     * Scaled in loadBaseBanner by floorCoefficient and 1000, e.g. 0.5 with coefficient 1.2 gives a
     * floor of 600.0.
     */
    var baseFloor: Float? = null
    var floorCoefficient: Float? = null
    /**
     * With no replay, only collectors already active when emit runs see an event.
     */
    val loadResults = MutableSharedFlow<BannerEvent>()
    // Counts finished load attempts, so that awaitLoaded also returns when an attempt fails.
    val attempts = MutableStateFlow(0)
    val lock = Any()

    // Holds Unit, an AmazonAdError or an AmazonAdResponse once the Amazon request has finished.
    val readySignal = MutableStateFlow<Any?>(null)

    suspend fun initIfNeeded(
        appLovinSdk: AppLovinSdk,
        format: MaxAdFormat,
        adIds: List<String>?,
        amazonAdId: String?,
    ) {
        if (initialized) return
        initialized = true

        logger.log("[AdBannerLoadController][initIfNeeded] format=$format, adIds=$adIds, amazonAdId=$amazonAdId")

        // readyToLoad stays false here, so later load calls do nothing.
        if (adIds.isNullOrEmpty()) return

        // Extra ids are only logged; only the first and last id are used below.
        if (adIds.size > 2) {
            tracker.logError(
                "sk_error",
                message = gson.toJsonTree(adIds, object : TypeToken<List<String>>() {}.type).toString(),
                type = baseSource.value,
            )
        }
        if (adIds.size > 1 && floors.isNullOrEmpty()) {
            tracker.logError(
                "sk_error",
                message = "floor list is empty",
                type = baseSource.value,
            )
        }

        // With ["a", "b"] the base unit is "b" and the bidding unit "a"; with ["a"] the base unit
        // is "a" and there is no bidding unit.
        val baseUnitId = if (adIds.size > 1) adIds.last() else adIds.firstOrNull()
        val biddingUnitId = if (adIds.size > 1) adIds.first() else null

        if (baseUnitId == null) {
            logger.warn("[AdBannerLoadController][initIfNeeded] baseUnitId = null")
            return
        }

        readyToLoad = true
        baseLoader.load(appLovinSdk, baseUnitId, baseSource, format)

        // Floors are checked again here, so an empty list leaves the bidding loader unprepared
        // even when a bidding id exists.
        if (biddingUnitId != null && floors?.isNotEmpty() == true) {
            hasFloorBid = true
            biddingLoader.load(appLovinSdk, biddingUnitId, biddingSource, format)
        }

        // Setting Unit at once lets loadBaseBanner go ahead without Amazon parameters.
        if (amazonAdId == null) {
            readySignal.value = Unit
        } else {
            val size = format.size
            runOn {
                AmazonDtbAdLoader.loadAd(
                    size = size,
                    slotId = amazonAdId,
                    readySignal = readySignal,
                    logger = logger,
                )
            }
        }
    }

    suspend fun loadBaseBanner(): AdItem? {
        // Suspends until initIfNeeded or the Amazon request has set a non-null value.
        val amazonResult = readySignal.filterNotNull().first()

        val floor = baseFloor?.let {
            it * (floorCoefficient ?: 1.0f) * 1000
        }

        logger.log("[AdBannerLoadController][loadBaseBanner][$baseSource] start loading with floor=$floor")
        // Unit maps to null, so no Amazon parameters are sent.
        val amazonParams = when (amazonResult) {
            is AmazonAdError -> mapOf("amazon_ad_error" to amazonResult.error)
            is AmazonAdResponse -> mapOf("amazon_ad_response" to amazonResult.response)
            else -> null
        }
        val loadResult = baseLoader.load(
            customParams = mapOf("jC7Fp" to floor?.asString),
            amazonResponse = amazonParams,
        )
        logger.log("[AdBannerLoadController][loadBaseBanner][$baseSource] load result=$loadResult")

        when (loadResult) {
            is BannerLoaded -> return loadResult.banner.apply {
                applyFloor(
                    floor = floor,
                    floorPriceIndex = null,
                    floorCoefficient = this@AdBannerLoadController.floorCoefficient,
                )
            }
            is BannerFailed -> {
                // On code -5001 or 204 with a floor set, the floor is dropped and one unfloored
                // load is tried; the cleared fields also make later attempts load unfloored until
                // loadIfNeeded receives a new baseFloor.
                if ((loadResult.error.code == -5001 || loadResult.error.code == 204) && this.baseFloor != null) {
                    this.baseFloor = null
                    this.floorCoefficient = null

                    logger.log("[AdBannerLoadController][loadBaseBanner][$baseSource] start loading without floor")
                    val fallbackResult = baseLoader.load(
                        customParams = mapOf("jC7Fp" to null),
                        amazonResponse = amazonParams,
                    )
                    logger.log("[AdBannerLoadController][loadBaseBanner][$baseSource] load result=$fallbackResult")
                    return (fallbackResult as? BannerLoaded)?.banner
                }
                return null
            }
        }
    }

    suspend fun loadBiddingBanner(allowBaseFloorFallback: Boolean): AdItem? {
        // Read through the floors getter at call time, not at init time.
        val floors = this.floors ?: return null

        // Without a base banner, the bidding unit gets a single unfloored load instead of the
        // floor walk.
        if (!allowBaseFloorFallback) {
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingSource] start loading without floor")
            val loadResult = biddingLoader.load(
                customParams = mapOf("jC7Fp" to null),
                amazonResponse = null,
            )
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingSource] load result=$loadResult")
            return (loadResult as? BannerLoaded)?.banner
        }

        // Floors are tried in list order and the first fill wins, e.g. with [3.0, 2.0, 1.0], a
        // failure at 3.0 and a fill at 2.0 records index 1.
        floors.forEachIndexed { floorIndex, floor ->
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingSource] start loading with floor=$floor")
            val loadResult = biddingLoader.load(
                customParams = mapOf("jC7Fp" to floor.asString),
                amazonResponse = null,
            )
            logger.log("[AdBannerLoadController][loadBiddingBanner][$biddingSource] load result=$loadResult")
            if (loadResult is BannerLoaded) {
                return loadResult.banner.apply {
                    applyFloor(
                        floor = floor,
                        floorPriceIndex = floorIndex,
                        floorCoefficient = null,
                    )
                }
            }
        }
        return null
    }

    suspend fun loadIfNeeded(baseFloor: Float?, floorCoefficient: Float?, ) {
        logger.log("[AdBannerLoadController][loadIfNeeded][${baseSource.value}] baseFloor=$baseFloor, floorCoefficient=$floorCoefficient")
        if (!readyToLoad) {
            return
        }
        if (loadInProgress) {
            logger.log("[AdBannerLoadController][loadIfNeeded][${baseSource.value}] Skip: load already in progress")
            return
        }
        // With no bidding unit, loadedBiddingBanner stays null, so this never skips; loadOnce then
        // leaves the held base banner alone.
        if (loadedBanner != null && loadedBiddingBanner != null) {
            logger.log("[AdBannerLoadController][loadIfNeeded][${baseSource.value}] Skip: ad already loaded")
            return
        }

        // A null baseFloor keeps the earlier floor and coefficient.
        if (baseFloor != null) {
            this.baseFloor = baseFloor
            this.floorCoefficient = floorCoefficient
        }

        // Cancelling the earlier job keeps one retry loop running at a time.
        loadJob?.cancel()
        loadJob = runOn {
            // attempts grows after every loadOnce call, whether it succeeded or not.
            retryWithBackoff { loadOnce().also { attempts.value++ } }
        }
    }

    val floors: List<Float>?
        get() = if (biddingSource == AdType.NativeBidding) {
            val state = bidState
            synchronized(state.lock) {
                state.nativeBids
            }
        } else {
            bidState.bidFloors()
        }

    // Retries until the attempt succeeds, doubling the delay up to 16 seconds.
    private suspend fun retryWithBackoff(attempt: suspend () -> Boolean) {
        var retries = 0
        while (!attempt()) {
            // Capped at 4, so the delays run 2, 4, 8, 16, 16 seconds and so on.
            retries = (retries + 1).coerceAtMost(4)
            val seconds = 2.0.pow(retries).toInt()
            delay(seconds.seconds)
        }
    }

    private suspend fun loadOnce(): Boolean {
        loadInProgress = true

        // A base banner already held is kept, so retries only load what is missing.
        if (readyToLoad && loadedBanner == null) {
            val baseBanner = loadBaseBanner()
            if (baseBanner != null) {
                loadResults.emit(
                    BannerEvent(
                        baseBanner.ad,
                        baseBanner.type,
                        baseBanner.adView,
                        baseBanner.networkName,
                        baseBanner.loadDuration,
                        loadedBiddingBanner != null
                    )
                )
            }
            loadedBanner = baseBanner
        }

        // With no bidding unit or one already held, success depends only on the base banner.
        if (!hasFloorBid || loadedBiddingBanner != null) {
            loadInProgress = false
            return loadedBanner != null
        }

        // A failed bidding load stores null, so a later attempt may try it again.
        val biddingBanner = loadBiddingBanner(allowBaseFloorFallback = loadedBanner != null)
        if (biddingBanner != null) {
            loadResults.emit(
                BannerEvent(
                    biddingBanner.ad,
                    biddingBanner.type,
                    biddingBanner.adView,
                    biddingBanner.networkName,
                    biddingBanner.loadDuration,
                    loadedBanner != null
                )
            )
        }
        loadedBiddingBanner = biddingBanner
        loadInProgress = false
        // Only a missing base banner makes retryWithBackoff try again.
        return loadedBanner != null
    }

    fun clearLoadedBanner(adId: String) {
        logger.log("[AdBannerLoadController][clearLoadedBanner] adId=$adId")
        // Both fields are checked separately, so an id matching both clears both.
        if (loadedBanner?.ad?.adUnitId == adId) {
            logger.log("[AdBannerLoadController][clearLoadedBanner] Cleared $baseSource")
            loadedBanner = null
        }
        if (loadedBiddingBanner?.ad?.adUnitId == adId) {
            logger.log("[AdBannerLoadController][clearLoadedBanner] Cleared $biddingSource")
            loadedBiddingBanner = null
        }
    }

    // The call forms of the banner chooser.
    suspend fun load(baseFloor: Float?, floorCoefficient: Float?) = loadIfNeeded(baseFloor, floorCoefficient)

    val baseAd: AdItem? get() = loadedBanner

    val biddingAd: AdItem? get() = loadedBiddingBanner

    fun consume(adId: String) = clearLoadedBanner(adId)

    /** Returns at once without ad ids or while a banner is held, else waits for the next load result or failed attempt. */
    suspend fun awaitLoaded() {
        if (!readyToLoad || loadedBanner != null || loadedBiddingBanner != null) return
        // Taking the count before waiting means an attempt finishing after this point ends the
        // wait, while earlier ones are ignored.
        val seen = attempts.value
        merge(loadResults, attempts.filter { it != seen }).first()
    }
}
