/*
 * Returns the given Boolean unchanged.
 */
package pellevan.saykit.ads

class BooleanIdentity {
    fun asBoolean(value: Boolean): Boolean = value
}
