/*
 * Loads an AppLovin MAX banner into a MaxAdView and turns its first load outcome into a
 * BannerLoadResult. initIfNeeded must run before load; it stores the SDK, ad unit, type and
 * format. Each load builds a fresh view with auto-refresh stopped, launches a job that feeds the
 * view's events into a shared flow, and suspends until a LoadResult arrives. The outcome is
 * recorded on the banner no-fill tracker, and a loaded banner is wrapped in a WebBanner with the
 * view, its job and two event streams read from the same flow.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart

class BannerWebLoader(delegate: ServiceRegistry) : BannerLoaderDependencies, AppDependencies by delegate {
    private lateinit var appLovinSdk: AppLovinSdk
    private lateinit var adUnitId: String
    private lateinit var bannerType: AdType
    private lateinit var adFormat: MaxAdFormat
    /**
     * Guards the lateinit fields: load rejects calls until initIfNeeded has set them.
     */
    private var initialized = false

    /**
     * Only the first call stores its arguments; later calls return at once, even when they pass a
     * different ad unit or format.
     */
    override suspend fun initIfNeeded(appLovinSdk: AppLovinSdk, adId: String, type: AdType, format: MaxAdFormat) {
        if (initialized) return

        logger.log("[AdBannerWebLoader][initIfNeeded] adId=$adId, type=$type, format=$format")
        this.appLovinSdk = appLovinSdk
        this.adUnitId = adId
        this.bannerType = type
        this.adFormat = format

        initialized = true
    }

    override suspend fun load(extras: Map<String, String>?, localExtras: Map<String, Any?>?): BannerLoadResult {
        if (!initialized) error("[AdBannerWebLoader] Loader is not initialized. Call initIfNeeded() first")

        logger.log("[AdBannerWebLoader][load] type=$bannerType, extras=${extras}, localExtras$localExtras")

        // A new view is made on every load, so no load reuses the previous view's state.
        val webView = MaxAdView(adUnitId, adFormat, appLovinSdk, context).apply {
            setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            stopAutoRefresh()

            extras?.forEach { (k, v) -> setExtraParameter(k, v) }
            localExtras?.forEach { (k, v) -> setLocalExtraParameter(k, v) }
        }

        // No replay buffer: a value reaches only the collectors subscribed when it is emitted.
        val loadResultFlow = MutableSharedFlow<Any>()

        // On success this job is passed into WebBanner; on error nothing here keeps a reference to
        // it or to the view.
        val webViewJob = launchJob(block = WebViewLoadBlock(this, webView, loadResultFlow))

        // Wait for the first load result emitted by the web view
        val result = loadResultFlow
            .onStart(WebViewStartBlock(webView))
            .filterIsInstance<LoadResult>()
            .first()

        // first() stops collecting after the first LoadResult, so any later events are read only
        // through the streams built below.
        return when (result) {
            is LoadResult.Error -> {
                val tracker = bannerNoFillTracker
                tracker.dependencies.logger.log("[AdBannerNoFillTracker][webError]")
                tracker.webLoaded.value = false
                BannerLoadResult.Error(result.error)
            }
            is LoadResult.Loaded -> {
                val tracker = bannerNoFillTracker
                tracker.dependencies.logger.log("[AdBannerNoFillTracker][webLoaded]")
                tracker.webLoaded.value = true
                val ad = result.ad
                val type = bannerType
                // Both event streams read the same shared flow and pick out different events
                // through their filters.
                val primaryEvents = flow(PrimaryEventsBlock(PrimaryEventFilter(loadResultFlow)))
                val secondaryEvents = flow(SecondaryEventsBlock(SecondaryEventFilter(loadResultFlow)))
                BannerLoadResult.Loaded(
                    WebBanner(ad, primaryEvents, secondaryEvents, type, webView, this, webViewJob)
                )
            }
        }
    }
}
