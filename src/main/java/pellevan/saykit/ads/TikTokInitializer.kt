/*
 * Starts the TikTok Business SDK at most once per state holder, using the two IDs from the remote
 * config's ads settings. It enables automatic in-app-purchase tracking, and turns on debug mode
 * and DEBUG logging when the runtime debug flag is true. The start itself runs in a launched job
 * on the holder's dispatcher.
 */
package pellevan.saykit.ads

import com.tiktok.TikTokBusinessSdk

class TikTokInitializer(
    private val owner: TikTokOwner,
) {
    suspend fun initialize() {
        val state = owner.dependencies.tiktokStateHolder()
        if (state.isInitialized) return

        // The flag is set before the ID check, so if either ID is missing, later calls return at
        // once instead of trying again.
        state.isInitialized = true

        val config = RemoteConfigStore.config
        val adsSettings = config.ads_settings
        val appId = adsSettings.tiktok_id
        val ttAppId = adsSettings.tiktok_appId
        if (appId == null || ttAppId == null) return

        val builtConfig = TikTokBusinessSdk.TTConfig(state.dependencies.context)
        builtConfig.setAppId(appId)
        builtConfig.setTTAppId(ttAppId)
        builtConfig.enableAutoIapTrack()

        if (config.runtime.debug.isTrue()) {
            builtConfig.openDebugMode()
            builtConfig.setLogLevel(TikTokBusinessSdk.LogLevel.DEBUG)
        }

        launchJob(state.dependencies.coroutineContexts.dispatcher(), TikTokSdkStartBlock(builtConfig, state))
    }
}
