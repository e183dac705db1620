/*
 * Runs the owner's loader through a channel flow. Each produced result goes to a handler for the
 * owner and is then emitted into the owner's events collector.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onEach

class NativeAdCollector(
    private val owner: NativeAdController,
) {
    suspend fun collect() {
        val loader = owner.loader

        val flow = channelFlow(NativeAdLoadProducer(loader))
            .onEach(NativeAdResultHandler(owner))

        flow.collect(owner.events)
    }
}
