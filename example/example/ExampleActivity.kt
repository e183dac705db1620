/*
 * Hosts the SDK in a bare activity. onCreate hands the activity to SayKit and then starts
 * initialization, using the server address from a system property with a local default; the test
 * harness sets that property before it builds the activity.
 */
package example

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitConfig

/** The host's part: a game activity that starts SayKit against the backend named by -Dsaykit.server. */
class ExampleActivity : Activity(), ActivityResultRegistryOwner, LifecycleOwner {
    /**
     * Reports RESUMED at every moment and discards observers, so lifecycle-aware code sees a
     * resumed owner but gets no state-change callbacks.
     */
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState get() = State.RESUMED
        override fun addObserver(observer: LifecycleObserver) = Unit
        override fun removeObserver(observer: LifecycleObserver) = Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SayKit.attachActivity(this)
        SayKit.initIfNeeded(SayKitConfig("example-game", System.getProperty("saykit.server", "http://127.0.0.1:8080")))
    }
}
