/*
 * One-method observer that is told a nullable handle and an Int code.
 */
package h

import A0.Handle

fun interface Observer {
    fun onNotify(handle: Handle?, code: Int)
}
