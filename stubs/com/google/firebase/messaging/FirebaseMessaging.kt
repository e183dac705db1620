// Stand-in for Firebase Cloud Messaging (not rebuilt): one push token per process.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val processToken by lazy { UUID.randomUUID().toString() }

    val token: Task<String>
        get() = Task<String>().also { task -> Handler(Looper.getMainLooper()).post { task.complete(processToken) } }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}
