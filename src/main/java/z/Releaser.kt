/*
 * One-method callback with no arguments and no result.
 */
package z

fun interface Releaser {
    fun release()
}
