/*
 * Builds a semicolon-joined tracking string from ad format, impression count, device id, elapsed
 * clock seconds, current session, session number and ping. Stored defaults replace a null session
 * number or ping.
 */
package pellevan.saykit.ads

class TrackingParamsBuilder(delegate: ServiceRegistry): SdkServices by delegate {
    fun buildParams(adFormat: String, adLoadDelay: Float?, adLoadTime: Int?): String {
        val storage = localStorage as LocalStorageImpl
        val params = mutableListOf(
            adFormat,
            storage.impressions.toString(),
            deviceInfo.id(),
            clock.let { timer ->
                synchronized(timer) {
                    // The clock is refreshed and read under its own lock, so elapsed matches this
                    // refresh.
                    timer.refresh()
                    timer.elapsed
                }
            }.inWholeSeconds.toString(),
            session.current(),
            (storage.sessionNumber ?: storage.defaultSessionNumber).toString(),
            (storage.ping ?: storage.defaultPing).toString()
        )

        // Optional fields are added only when non-null, giving 7 to 9 fields; with a null delay
        // and a non-null time there are 8, and the time takes the delay's position.
        adLoadDelay?.let { params.add(it.toString()) }
        adLoadTime?.let { params.add(it.toString()) }

        return params.joinToString(";")
    }
}
