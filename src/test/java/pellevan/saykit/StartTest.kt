/*
 * Starting twice must still initialise only once: the init state ends Done, the backend holds a
 * single sk_init event, and a config request timestamp has been recorded.
 */
package pellevan.saykit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun initRunsOnceAndSendsInitEvent() {
        val states = mutableListOf<SayKitInitState>()
        SayKit.Callbacks.setInitStateChangedCallback { states += it }
        TestSdk.start()
        TestSdk.start()
        assertEquals(SayKitInitState.Done, SayKit.getInitState())
        assertEquals(1, TestSdk.events("sk_init").size)
        assertTrue(SayKit.getRequestConfigTimestamp() > 0)
    }
}
