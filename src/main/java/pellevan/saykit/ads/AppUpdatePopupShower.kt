/*
 * Shows the app-update popup. It logs, sends an sk_app_update_popup_show event to the event sink,
 * and reads the title, text and button strings from resources. It then suspends while a callback
 * flow built around the concrete popup runs, and passes each result to a PopupResultCollector
 * bound to this shower.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.callbackFlow

class AppUpdatePopupShower(
    delegate: ServiceRegistry
): AppUpdateDependencies by delegate {
    suspend fun showPopup() {
        logger.log("[AppUpdateManager][show]")
        EventSender.send(
            eventSink = eventSink,
            type = "sk_app_update_popup_show",
        )
        val popup = popupProvider
        val title = resources["sk_app_update_title"]
        val description = resources["sk_app_update_text"]
        val button = resources["sk_app_update_btn"]
        // The provider must be an AppUpdatePopupImpl; any other implementation makes this cast
        // throw ClassCastException.
        val popupImpl = popup as AppUpdatePopupImpl
        popupImpl.dependencies.logger.log("[AppUpdatePopup][show] title=$title, description=$description, button=$button")
        callbackFlow(AppUpdatePopupCallbackBlock(popupImpl, title, description, button))
            .collect(PopupResultCollector(this))
    }
}
