package pellevan.saykit.ads

/**
 * Maps a nullable flag to true only when it is exactly true.
 */
class IsTrueMapper {
    @Suppress("RedundantIf")
    fun apply(value: Boolean?): Boolean =
        if (value == true) {
            true
        } else {
            // If the value is false or null, return false.
            false
        }
}
