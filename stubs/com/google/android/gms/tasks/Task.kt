// Stand-in for Google Play services tasks (not rebuilt): listeners run on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor() {
    private val listeners = ArrayList<OnCompleteListener<T>>()
    @Volatile var result: T? = null
        private set
    @Volatile var isSuccessful = false
        private set

    /** Tasks of this stand-in never fail. */
    val exception: Exception? = null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        val done = synchronized(this) { isSuccessful.also { if (!it) listeners.add(listener) } }
        if (done) Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    internal fun complete(value: T) {
        val waiting = synchronized(this) {
            result = value
            isSuccessful = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it.onComplete(this) }
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
