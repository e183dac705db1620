/*
 * Feature entry points of the SDK: store, subscription and support pages, purchase validation,
 * live-server requests, language choice, localized texts, the catalogue dialog and the app update
 * popup. Network calls go through BackendClient, and their results reach the game's callbacks on
 * Dispatchers.Main; pages open through openPage, which needs a current activity. The current
 * language picked by LanguageManagerImpl feeds LocalizationManagerImpl, which reads texts from
 * RemoteConfigStore. The update popup result is produced into a channel by
 * AppUpdatePopupCallbackBlock, and PopupResultCollector turns a true result into a click event and
 * the store page.
 */
package pellevan.saykit.ads

import android.app.AlertDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitInAppProductCallback
import pellevan.saykit.SayKitLanguage
import pellevan.saykit.SayKitLocalization
import pellevan.saykit.SayKitRequestLiveServerCallback
import pellevan.saykit.SayKitSayCatalogShownCallback
import pellevan.shared.util.orEmpty

/**
 * The package name goes into the url without encoding.
 */
private fun storeUrl(packageName: String) = "https://play.google.com/store/apps/details?id=$packageName"

class RateAppManager {
    val deps get() = ServiceLocator.registry
    val isShown = MutableStateFlow(false)

    /** Opens the app's store page. */
    suspend fun requestReview() {
        // openPage's result is not used, so with no activity the request does nothing.
        openPage(storeUrl(ServiceLocator.appInfo.value.packageName))
    }
}

class PurchaseChecker {
    private val sender get() = ServiceLocator.eventSender.value

    /** Asks the backend whether the purchase is valid; the answer (or the error) goes to the callback on the main thread. */
    suspend fun checkInAppProduct(json: String?, callback: SayKitInAppProductCallback?) {
        // Valid only when the answer is a JSON object whose "valid" is true: {"valid":true} gives
        // true, while {"valid":false} or {} give false. On failure the callback gets the exception
        // message in place of the backend's answer.
        val (valid, response) = try {
            val answer = BackendClient.post("/purchase", json.orEmpty)
            (JsonParser.parseString(answer).asJsonObject.get("valid")?.asBoolean == true) to answer
        } catch (e: IOException) {
            false to e.message.orEmpty
        } catch (e: JsonParseException) {
            false to e.message.orEmpty
        } catch (e: IllegalStateException) {
            false to e.message.orEmpty
        }
        // Sent after the check and before the callback; param1 is 1 or 0 and extra1 carries the
        // raw purchase json.
        sender.sendEvent("iap_check", param1 = if (valid) 1 else 0, extra1 = json)
        withContext(Dispatchers.Main) { callback?.onInAppProductChecked(valid, response) }
    }

    fun trackOffer(place: String?, extra: String?) = sender.sendEvent("iap_offer", extra1 = place, extra2 = extra)
}

class GooglePlaySubscriptions {
    suspend fun openSubscriptionCenter(productId: String?) {
        val packageName = ServiceLocator.appInfo.value.packageName
        // The product id is URL-encoded; a null id becomes empty.
        openPage("https://play.google.com/store/account/subscriptions?sku=" + URLEncoder.encode(productId.orEmpty, "UTF-8") + "&package=" + packageName)
    }
}

class SupportPage {
    /** Opens the support page of the backend with the request id, the device id and the game's extra. */
    suspend fun open(requestId: String, extra: String?) {
        // Reading baseUrl throws IOException before anything else when BackendClient has no
        // config, so no event is sent then. Only extra is encoded; the request id and device id go
        // in as they are.
        val url = BackendClient.baseUrl + "/support?request_id=" + requestId +
            "&device_id=" + ServiceLocator.deviceId.value.id + "&extra=" + URLEncoder.encode(extra.orEmpty, "UTF-8")
        ServiceLocator.eventSender.value.sendEvent("support_page", extra1 = requestId)
        openPage(url)
    }
}

class LiveRequestsManager {
    /** Sends the game's JSON to the live server; the answer, or the error, goes to the callback on the main thread. */
    suspend fun request(name: String?, json: String?, callback: SayKitRequestLiveServerCallback?) {
        // The name is encoded into one path segment; success means a 2xx answer, whose body is
        // passed on.
        val (success, answer) = try {
            true to BackendClient.post("/live/" + URLEncoder.encode(name.orEmpty, "UTF-8"), json.orEmpty)
        } catch (e: IOException) {
            false to e.message.orEmpty
        }
        withContext(Dispatchers.Main) { callback?.onResponse(success, answer) }
    }
}

interface LanguageManager {
    suspend fun overrideLanguage(language: SayKitLanguage)
    suspend fun changeLanguage(language: SayKitLanguage)
}

class LanguageManagerImpl : LanguageManager {
    /**
     * Set only by changeLanguage, in memory, so it lasts for this run and wins over the stored
     * override.
     */
    @Volatile
    private var debugLanguage: SayKitLanguage? = null

    /** The debug language of this run, else the stored override, else the device's language, else English. */
    val currentLanguage: SayKitLanguage
        get() = debugLanguage
            ?: SayKitLanguage.create(KeyValueStore.getString(KEY))
            ?: SayKitLanguage.create(Locale.getDefault().language)
            ?: SayKitLanguage.English

    /**
     * Persisted, so it holds across runs, but a debug language set this run still comes first.
     */
    override suspend fun overrideLanguage(language: SayKitLanguage) = KeyValueStore.putString(KEY, language.code)

    override suspend fun changeLanguage(language: SayKitLanguage) { debugLanguage = language }

    private companion object { const val KEY = "SAYKIT_LANGUAGE" }
}

/** The texts of the remote config's game_messages in the current language. */
class LocalizationManagerImpl {
    fun getLocalization(key: String, val1: String?, val2: String?, val3: String?, val4: String?, val5: String?): SayKitLocalization {
        // The first message with the key; a missing key gives an empty text.
        val message = RemoteConfigStore.config.game_messages.firstOrNull { it.key == key }
        val language = (ServiceLocator.languageManager.value as LanguageManagerImpl).currentLanguage
        // Falls back to the English text, then to an empty string.
        val text = message?.text?.get(language.code) ?: message?.text?.get(SayKitLanguage.English.code) ?: ""
        // Placeholder {n} takes the value at index n: {0} is val1 and {4} is val5.
        val values = listOf(val1, val2, val3, val4, val5)
        // One pass, so a value that itself holds a placeholder is left as given.
        return SayKitLocalization(Regex("\\{([0-4])\\}").replace(text) { values[it.groupValues[1].toInt()] ?: it.value })
    }

    /**
     * No values are given, so placeholders stay in the returned text.
     */
    operator fun get(key: String): String = getLocalization(key, null, null, null, null, null).text
}

class SayCatalogueManager {
    private val sender get() = ServiceLocator.eventSender.value

    /** Lists the config's catalogue in a dialog; an entry opens its url, and the callback hears when it closes. */
    suspend fun show(placement: String?, params: String?, callback: SayKitSayCatalogShownCallback?) {
        val entries = RemoteConfigStore.config.catalogue
        // Sent before the dialog, so it counts even when no dialog can be shown.
        sender.sendEvent("saycatalogue_show", param1 = entries.size, extra1 = placement, extra2 = params)
        withContext(Dispatchers.Main) {
            val activity = ServiceLocator.activityObserver.value.activity
            // With no activity the callback hears the close at once, so the game is not left
            // waiting.
            if (activity == null) {
                callback?.onSayCatalogClosed(placement.orEmpty)
                return@withContext
            }
            AlertDialog.Builder(activity)
                .setTitle(ServiceLocator.localizationManager.value["sk_catalogue_title"])
                .setItems(entries.map { it.name }.toTypedArray()) { _, which -> launchJob { openPage(entries[which].url) } }
                .setOnDismissListener { callback?.onSayCatalogClosed(placement.orEmpty) }
                .show()
        }
    }

    fun trackOffer(source: String?) = sender.sendEvent("saycatalogue_offer", extra1 = source)
}

// --- App update popup ---

interface AppUpdatePopup

class AppUpdatePopupImpl : AppUpdatePopup {
    val dependencies get() = ServiceLocator.registry

    /** Shows the popup on the current activity; onResult hears true for the button, false when there is no activity. */
    fun show(title: String, description: String, button: String, onResult: (Boolean) -> Unit) {
        // With no activity onResult(false) runs and show returns at once.
        val activity = ServiceLocator.activityObserver.value.activity ?: return onResult(false)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(description)
            .setCancelable(false)
            .setPositiveButton(button) { _, _ -> onResult(true) }
            .show()
    }

    suspend fun openStore() = openPage(storeUrl(ServiceLocator.appInfo.value.packageName))
}

class AppUpdatePopupCallbackBlock(
    private val popup: AppUpdatePopupImpl,
    private val title: String,
    private val description: String,
    private val button: String,
) : suspend (ProducerScope<Boolean>) -> Unit {
    /**
     * Shows on the main thread, then waits: the result handler sends its value and closes the
     * channel, which ends awaitClose.
     */
    override suspend fun invoke(scope: ProducerScope<Boolean>) {
        withContext(Dispatchers.Main) {
            popup.show(title, description, button) { clicked ->
                scope.trySend(clicked)
                scope.channel.close()
            }
        }
        // Keeps the producer suspended until the channel is closed, so the producer does not end
        // before the result is sent.
        scope.awaitClose()
    }
}

class PopupResultCollector(private val shower: AppUpdatePopupShower) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a button click acts; false, sent when there was no activity, is ignored.
        if (!value) return
        // The cast requires the shower's popupProvider to be an AppUpdatePopupImpl.
        EventSender.send(eventSink = shower.eventSink, type = "sk_app_update_popup_click")
        (shower.popupProvider as AppUpdatePopupImpl).openStore()
    }
}
