/*
 * Keeps a channel supplied with banner views, one at a time. It starts the native and banner
 * loaders and waits until both report loaded. It then sends the view of the highest-revenue ad and
 * waits for either a timed refresh or a new refresh request before choosing again. Each choice
 * reloads both loaders: only the loader whose ad was taken gets the floor and coefficient, and the
 * refresh timeout comes from remote config. The previous banner is released only after the next
 * view has been sent, and up to ten shown revenues are kept in manager.revenues.
 */
package pellevan.saykit.ads

import android.view.View

import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Implements the suspend producer function type, so an instance can serve as the body of a
 * producer whose values are banner views.
 */
class BannerChooserFlow(val manager: BannerManager) : suspend (ProducerScope<View>) -> Unit {

    /**
     * Both loaders first load without a floor or coefficient. showNext then keeps going by calling
     * itself, so this returns only when the coroutine is cancelled or an exception escapes.
     */
    override suspend fun invoke(scope: ProducerScope<View>) {
        manager.dependencies.nativeLoader().load(null, null)
        manager.dependencies.bannerLoader().load(null, null)
        showNext(scope, manager, null)
    }
}

// Shows one banner, waits for its refresh timeout or a refresh request, then goes on with the next one.
private suspend fun showNext(scope: ProducerScope<View>, manager: BannerManager, previousRelease: Job?) {
    // Suspends, retrying, until some loaded ad can be chosen.
    val (banner, refreshTimeout) = awaitBanner(scope, manager)
    scope.send(banner.view)
    // Releasing the old banner only after the new view is sent means its impression and click
    // observers stay active until it is actually replaced; it is null on the first call.
    previousRelease?.start()
    val revenue = banner.ad.revenue
    // Keeps the revenues of the last 10 shown banners
    if (manager.revenues.size == 10) {
        manager.revenues.removeFirst()
    }
    manager.revenues.add(revenue.toFloat())
    manager.events.emit(
        BannerShownEvent(
            refreshTimeout,
            banner.ad,
            banner.type,
            manager.revenues,
            banner.bothLoaded,
            banner.floor,
            banner.floorCoef,
            banner.loadTime,
        )
    )
    // Both observers run in the producer scope and are cancelled by the release job below.
    val impressionJob = scope.launch { manager.observeImpression(banner) }
    val clickJob = scope.launch { manager.observeClicks(banner) }
    // Started once the next banner has been sent
    val release = scope.launch(start = CoroutineStart.LAZY) {
        impressionJob.cancel()
        clickJob.cancel()
        // Cancelling the observers before release stops them from touching a banner that has
        // already been released.
        manager.release(banner)
    }
    val refreshRequest = manager.refreshRequest
    // Races the refresh timeout against the next refresh request; first() completes on whichever
    // comes first and cancels the other.
    merge(
        flow {
            delay(refreshTimeout)
            emit(Unit)
        },
        flow { emit(refreshRequest.drop(1).first()) },
    ).first()
    // Hands this banner's release job to the next round, which starts it after sending its own
    // view.
    showNext(scope, manager, release)
}

// Waits for both loaders and retries every second until a banner can be chosen.
private suspend fun awaitBanner(scope: ProducerScope<View>, manager: BannerManager): Pair<LoadedBanner, Duration> {
    while (true) {
        // Waits for both loaders in parallel as children of the producer scope.
        awaitAll(
            scope.async { manager.dependencies.nativeLoader().awaitLoaded() },
            scope.async { manager.dependencies.bannerLoader().awaitLoaded() },
        )
        val chosen = chooseAndLoad(manager)
        if (chosen != null) {
            return chosen
        }
        // Retries only when no ad could be chosen, one second apart.
        delay(1.toDuration(DurationUnit.SECONDS))
    }
}

/**
 * Picks the best loaded ad, reloads both loaders, and returns the ad with its refresh timeout, or
 * null when nothing is loaded.
 */
private suspend fun chooseAndLoad(manager: BannerManager): Pair<LoadedBanner, Duration>? {
    val dependencies = manager.dependencies
    val nativeLoader = dependencies.nativeLoader()
    // Returns early only when all four slots, bidding and base for both loaders, are empty.
    if (nativeLoader.biddingAd == null && nativeLoader.baseAd == null) {
        val bannerLoader = dependencies.bannerLoader()
        if (bannerLoader.biddingAd == null && bannerLoader.baseAd == null) {
            dependencies.logger().debug("[AdBannerManager][chooseAndLoad] No loaded banners")
            return null
        }
    }
    val loaded = listOfNotNull(
        dependencies.nativeLoader().biddingAd,
        dependencies.nativeLoader().baseAd,
        dependencies.bannerLoader().biddingAd,
        dependencies.bannerLoader().baseAd,
    )
    // maxByOrNull keeps the first of equal maxima, so on a revenue tie the order above favours
    // native bidding, then native base, banner bidding, banner base.
    val chosen = loaded.maxByOrNull { it.ad.revenue } ?: return null
    dependencies.logger().debug(
        "[AdBannerManager][chooseAndLoad] type=" + chosen.type + ", network=" +
            chosen.ad.networkName + ", revenue=" + chosen.ad.revenue
    )
    // A choice event is sent only when there was more than one candidate; a missing type is
    // reported as -1.0.
    if (loaded.size > 1) {
        val nativeRevenues = listOf(
            loaded.firstOrNull { it.type == AdBannerType.NativeBidding }?.ad?.revenue ?: -1.0,
            loaded.firstOrNull { it.type == AdBannerType.NativeBase }?.ad?.revenue ?: -1.0,
        )
        val bannerRevenues = listOf(
            loaded.firstOrNull { it.type == AdBannerType.BannerBidding }?.ad?.revenue ?: -1.0,
            loaded.firstOrNull { it.type == AdBannerType.BannerBase }?.ad?.revenue ?: -1.0,
        )
        val isNative = chosen.type == AdBannerType.NativeBase || chosen.type == AdBannerType.NativeBidding
        manager.events.emit(BannerChoiceEvent(isNative, nativeRevenues, bannerRevenues))
    }

    // Type 1 uses the higher base revenue and type 2 the lower, both only when both base ads are
    // loaded; for banner base 0.4 and native base 0.3, type 1 gives 0.4 and type 2 gives 0.3.
    val floor: Float? = if (loaded.size > 1) {
        when (RemoteConfigHolder.config.ads_settings.banner_floor_type) {
            1 -> {
                val bannerRevenue = loaded.firstOrNull { it.type == AdBannerType.BannerBase }?.ad?.revenue
                val nativeRevenue = loaded.firstOrNull { it.type == AdBannerType.NativeBase }?.ad?.revenue
                if (bannerRevenue != null && nativeRevenue != null) {
                    (if (bannerRevenue > nativeRevenue) bannerRevenue else nativeRevenue).toFloat()
                } else {
                    null
                }
            }
            2 -> {
                val bannerRevenue = loaded.firstOrNull { it.type == AdBannerType.BannerBase }?.ad?.revenue
                val nativeRevenue = loaded.firstOrNull { it.type == AdBannerType.NativeBase }?.ad?.revenue
                if (bannerRevenue != null && nativeRevenue != null) {
                    (if (bannerRevenue > nativeRevenue) nativeRevenue else bannerRevenue).toFloat()
                } else {
                    null
                }
            }
            else -> null
        }
    } else {
        null
    }

    val floorSettings = RemoteConfigHolder.config.ads_settings
    // A non-positive config coefficient means none; a non-null override, read under its lock,
    // replaces it either way.
    var floorCoef: Float? = if (floorSettings.banner_floor_coef > 0.0f) floorSettings.banner_floor_coef else null
    val overrides = dependencies.adsOverrides()
    val overrideCoef = synchronized(overrides.lock) {
        overrides.bannerFloorCoef
    }
    if (overrideCoef != null) {
        floorCoef = overrideCoef
    }

    // The loader of the chosen banner reloads with the floor, the other one without it
    if (chosen.type == AdBannerType.NativeBase || chosen.type == AdBannerType.NativeBidding) {
        val loader = dependencies.nativeLoader()
        // bothLoaded is computed before consume is called on that loader.
        chosen.bothLoaded = loader.biddingAd != null && loader.baseAd != null
        dependencies.nativeLoader().consume(chosen.ad.adUnitId)
        dependencies.nativeLoader().load(floor, floorCoef)
        dependencies.bannerLoader().load(null, null)
    } else {
        val loader = dependencies.bannerLoader()
        chosen.bothLoaded = loader.biddingAd != null && loader.baseAd != null
        dependencies.bannerLoader().consume(chosen.ad.adUnitId)
        dependencies.bannerLoader().load(floor, floorCoef)
        dependencies.nativeLoader().load(null, null)
    }

    val settings = RemoteConfigHolder.config.ads_settings
    // A negative max cost is clamped to 0, which turns off the shorter native refresh below.
    val nativeMaxCost = max(settings.native_max_cost, 0)
    val unit = DurationUnit.SECONDS
    var nativeMaxTimeout = settings.native_refresh_timeout.toDuration(unit)
    // Too-short configured timeouts are logged, tracked and raised to MIN_REFRESH_TIMEOUT.
    if (nativeMaxTimeout < MIN_REFRESH_TIMEOUT) {
        val message = "[AdBannerManager][getNativeMaxRefreshTimeout] timeout=$nativeMaxTimeout"
        dependencies.logger().warning(message)
        dependencies.analytics().track("sk_warning", text = message)
        nativeMaxTimeout = MIN_REFRESH_TIMEOUT
    }
    var nativeMinTimeout = settings.native_refresh_min_timeout.toDuration(unit)
    if (nativeMinTimeout < MIN_REFRESH_TIMEOUT) {
        val message = "[AdBannerManager][getNativeMinRefreshTimeout] timeout=$nativeMinTimeout"
        dependencies.logger().warning(message)
        dependencies.analytics().track("sk_warning", text = message)
        nativeMinTimeout = MIN_REFRESH_TIMEOUT
    }
    // The web timeout falls back to the minimum when its configured value is too short.
    var refreshTimeout = MIN_REFRESH_TIMEOUT
    val webTimeout = settings.banner_refresh_timeout.toDuration(unit)
    if (webTimeout < MIN_REFRESH_TIMEOUT) {
        val message = "[AdBannerManager][getWebRefreshTimeout] timeout=$webTimeout"
        dependencies.logger().warning(message)
        dependencies.analytics().track("sk_warning", text = message)
    } else {
        refreshTimeout = webTimeout
    }

    // Collects the highest revenue per kind across all loaded ads, starting from 0.0.
    var nativeRevenue = 0.0
    var bannerRevenue = 0.0
    var hasNative = false
    var hasBanner = false
    for (banner in loaded) {
        if (banner.type == AdBannerType.NativeBase || banner.type == AdBannerType.NativeBidding) {
            nativeRevenue = max(nativeRevenue, banner.ad.revenue)
            hasNative = true
        } else if (banner.type == AdBannerType.BannerBase || banner.type == AdBannerType.BannerBidding) {
            bannerRevenue = max(bannerRevenue, banner.ad.revenue)
            hasBanner = true
        }
    }
    // With both kinds loaded, a chosen banner keeps the web timeout; with only natives, the native
    // max timeout applies.
    if (hasNative && hasBanner) {
        if (chosen.type == AdBannerType.NativeBase || chosen.type == AdBannerType.NativeBidding) {
            // A native banner that does not beat the banner by more than the max cost percent refreshes sooner
            refreshTimeout = if (nativeMaxCost > 0 && !(nativeRevenue > (nativeMaxCost / 100.0 + 1) * bannerRevenue)) {
                nativeMinTimeout
            } else {
                nativeMaxTimeout
            }
        }
    } else if (!hasNative) {
        if (!hasBanner) {
            // Reached only if no loaded entry has one of the four native or banner types.
            throw IllegalStateException("Unexpected state: no banners available")
        }
    } else {
        refreshTimeout = nativeMaxTimeout
    }
    return Pair(chosen, refreshTimeout)
}
