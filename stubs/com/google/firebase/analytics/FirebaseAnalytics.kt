// Stand-in for Firebase Analytics (not rebuilt); keeps user properties and events.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    val userProperties: MutableMap<String, String?> = LinkedHashMap()
    /**
     * Events are only kept here in memory, never uploaded.
     */
    val events: MutableList<Event> = CopyOnWriteArrayList()

    fun setUserProperty(name: String, value: String?) { userProperties[name] = value }
    fun logEvent(name: String, params: Bundle?) { events.add(Event(name, params)) }

    class Event(val name: String, val params: Bundle?)

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic fun getInstance(context: Context) = instance
    }
}
