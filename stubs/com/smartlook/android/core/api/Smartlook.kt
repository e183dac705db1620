// Stand-in for the Smartlook SDK (not rebuilt).
package com.smartlook.android.core.api

import com.smartlook.android.core.api.enumeration.Status
import com.smartlook.android.core.api.model.Properties
import java.util.concurrent.CopyOnWriteArrayList

class Smartlook private constructor() {
    val preferences = Preferences()
    val user = User()
    val state = State()
    /**
     * Tracked events are only kept in this list.
     */
    val events: MutableList<Event> = CopyOnWriteArrayList()

    /**
     * Only flips the status; unlike Smartlook, nothing is recorded or sent.
     */
    fun start() { state.status = Status.RECORDING }
    fun stop() { state.status = Status.NOT_RECORDING }
    fun trackEvent(name: String) { events.add(Event(name, null)) }
    fun trackEvent(name: String, properties: Properties) { events.add(Event(name, properties)) }

    class Event(val name: String, val properties: Properties?)

    companion object {
        private val instance = Smartlook()

        @JvmStatic fun getInstance() = instance
    }
}

class Preferences internal constructor() {
    var projectKey: String? = null
        private set
    var frameRate: Int? = null
        private set

    fun setProjectKey(key: String) { projectKey = key }
    fun setFrameRate(frameRate: Int) { this.frameRate = frameRate }
}

class User internal constructor() {
    var identifier: String? = null
        private set
    val properties = Properties()

    fun setIdentifier(id: String) { identifier = id }
}

class State internal constructor() {
    @Volatile var status = Status.NOT_RECORDING
        internal set
}
