package pellevan.saykit

import android.app.Activity
import android.os.Looper
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import backend.StubBackend
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.RemoteConfigStore
import pellevan.saykit.ads.ServiceLocator

class TestActivity : Activity(), ActivityResultRegistryOwner, LifecycleOwner {
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState get() = State.RESUMED
        override fun addObserver(observer: LifecycleObserver) = Unit
        override fun removeObserver(observer: LifecycleObserver) = Unit
    }
}

/**
 * SayKit is global, so it starts once per test JVM, against an in-process StubBackend that serves a
 * copy of stubs/backend/config.json; each test gets a resumed activity of its own.
 */
object TestSdk {
    private val configFile: File = File.createTempFile("saykit-config", ".json").apply {
        deleteOnExit()
        writeText(File("stubs/backend/config.json").readText())
    }
    private val originalConfig = configFile.readText()
    val backend: StubBackend by lazy { StubBackend(configFile).start() }

    fun start(): TestActivity {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        SayKit.attachActivity(activity)
        SayKit.initIfNeeded(SayKitConfig("test-game", backend.url))
        check(idleUntil(20) { SayKit.getInitState() == SayKitInitState.Done }) { "init did not finish" }
        return activity
    }

    /** Idles the main looper until done() holds or the time is up; returns done(). */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    /** Waits until the work launched on the logic scope so far has run. */
    fun drainLogic() {
        val job = ServiceLocator.coroutineScopeLogic.value.launch { }
        idleUntil { job.isCompleted }
    }

    /** The events with this name that the backend received, after sending the queue. */
    fun events(name: String): List<JsonObject> {
        drainLogic()
        runBlocking { ServiceLocator.eventSender.value.flush() }
        return backend.events().filter { it.get("name")?.takeUnless { n -> n.isJsonNull }?.asString == name }
    }

    /** Serves the config with edit applied and fetches it; restoreConfig() serves the original again. */
    fun editConfig(edit: (JsonObject) -> Unit) {
        val json = JsonParser.parseString(originalConfig).asJsonObject
        edit(json)
        configFile.writeText(json.toString())
        runBlocking { RemoteConfigStore.update() }
    }

    fun restoreConfig() {
        configFile.writeText(originalConfig)
        runBlocking { RemoteConfigStore.update() }
    }
}
