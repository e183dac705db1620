/*
 * Declares the public value types and single-method callback interfaces. A game uses them to
 * configure the SDK and to hear back about init state, config updates, ads, purchase checks and
 * live-server answers. Because the callbacks are fun interfaces, lambdas can be passed where they
 * are expected.
 */
package pellevan.saykit

/** What the game passes to initIfNeeded: its app key and the address of the SDK's backend. */
class SayKitConfig(val appKey: String, val serverUrl: String)

enum class SayKitInitState { NotInitialized, Initializing, Done }

/**
 * code holds the lowercase ISO 639-1 code that create compares against.
 */
enum class SayKitLanguage(val code: String) {
    English("en"), Russian("ru"), German("de"), French("fr"), Spanish("es"), Portuguese("pt"),
    Italian("it"), Turkish("tr"), Japanese("ja"), Korean("ko"), Chinese("zh");

    /**
     * create lowercases its input before comparing, so "EN" gives English; null gives null because
     * code?.lowercase() is null and no entry's code is null.
     */
    companion object {
        /** The language of an ISO 639-1 code, or null when the SDK has no such language. */
        @JvmStatic
        fun create(code: String?): SayKitLanguage? = entries.firstOrNull { it.code == code?.lowercase() }
    }
}

/** A localized text of the remote config's game_messages. */
class SayKitLocalization(val text: String) {
    /**
     * toString yields the bare text, so string concatenation prints the localized text, as the
     * example run does.
     */
    override fun toString() = text
}

/**
 * code is the numeric value of each source kind, starting with Unknown at 0.
 */
enum class SayKitItemSourceType(val code: Int) { Unknown(0), Purchase(1), Reward(2), Craft(3), Gift(4), Shop(5) }

fun interface SayKitInitStateChangedCallback { fun onInitStateChanged(state: SayKitInitState) }
fun interface SayKitRemoteConfigUpdatedCallback { fun onRemoteConfigUpdated() }
fun interface SayKitNotificationTokenReceivedCallback { fun onTokenReceived(token: String) }
fun interface SayKitInterstitialClosedCallback { fun onInterstitialClosed() }
fun interface SayKitInterstitialDisplayedCallback { fun onInterstitialDisplayed(json: String) }
fun interface SayKitInterstitialRevenuePaidCallback { fun onInterstitialRevenuePaid(json: String) }
fun interface SayKitRewardedClosedCallback { fun onRewardedClosed(earned: Boolean) }
fun interface SayKitRewardedDisplayedCallback { fun onRewardedDisplayed(json: String) }
fun interface SayKitRewardedRevenuePaidCallback { fun onRewardedRevenuePaid(json: String) }
fun interface SayKitBannerDisplayedCallback { fun onBannerDisplayed(json: String) }
fun interface SayKitBannerRevenuePaidCallback { fun onBannerRevenuePaid(json: String) }
fun interface SayKitAdShownCallback { fun onAdShown(adType: String, time: Long, networkName: String, creativeId: String) }
fun interface SayKitInAppProductCallback { fun onInAppProductChecked(valid: Boolean, response: String) }
fun interface SayKitRequestLiveServerCallback { fun onResponse(success: Boolean, json: String) }
fun interface SayKitSayCatalogShownCallback { fun onSayCatalogClosed(placement: String) }
