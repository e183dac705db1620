/*
 * Emits Unit into the owner's ticks, waits one period, and repeats until cancellation ends the
 * loop. The first tick is sent without any delay.
 */
package pellevan.saykit.ads

import kotlin.time.Duration
import kotlinx.coroutines.delay
import pellevan.shared.util.checkIsActive

class PeriodicEmitter(
    private val owner: TickSource,
    private val period: Duration,
) {
    suspend fun emitPeriodically() {
        checkIsActive()
        while (true) {
            owner.ticks.emit(Unit)
            delay(period)
            checkIsActive()
        }
    }
}
