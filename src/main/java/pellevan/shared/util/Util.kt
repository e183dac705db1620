package pellevan.shared.util

import android.app.Activity
import android.app.Application
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Null becomes an empty string. The receiver stays String? so that stdlib List.orEmpty() still resolves. */
val String?.orEmpty: String
    get() = this ?: ""

/** The trimmed text, or null when the text is null or blank. */
fun String?.trimOrNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

val String?.trimOrNullIfBlank: String?
    get() = trimOrNullIfBlank()

/** A floor value as sent to the mediation: plain decimal text with a dot, e.g. 0.5 gives "0.5". */
val Float.asString: String
    get() = toString()

/** Throws CancellationException when the calling coroutine is no longer active. */
suspend fun checkIsActive() {
    currentCoroutineContext().ensureActive()
}

/** The application the shared module reads its app information from. */
object SharedModule {
    @Volatile
    var application: Application? = null
}

fun Activity.initSharedModule() {
    SharedModule.application = application
}
