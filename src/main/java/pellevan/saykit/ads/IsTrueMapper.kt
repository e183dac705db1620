/*
 * Gives true only for true; null and false both give false.
 */
package pellevan.saykit.ads

class IsTrueMapper {
    fun apply(value: Boolean?): Boolean = value == true
}
