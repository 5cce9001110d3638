/*
 * A single callback with no arguments.
 */
package util

fun interface ShakeCallback {
    fun onShake()
}
