// Stand-in for the Facebook SDK app events logger (not rebuilt); keeps the events.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String, parameters: Bundle?) { events.add(Event(eventName, null, parameters)) }
    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) { events.add(Event(eventName, valueToSum, parameters)) }

    class Event(val name: String, val valueToSum: Double?, val parameters: Bundle?)

    companion object {
        /**
         * Events stay in this shared list; nothing goes to Facebook.
         */
        @JvmStatic val events: MutableList<Event> = CopyOnWriteArrayList()

        @JvmStatic fun newLogger(context: Context) = AppEventsLogger()
    }
}
