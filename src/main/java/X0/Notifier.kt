/*
 * A Runnable that, each time it runs, passes the stored handle and code to the observer.
 */
package X0

import A0.Handle
import h.Observer

class Notifier(private val observer: Observer, private val handle: Handle?, private val code: Int) : Runnable {
    override fun run() = observer.onNotify(handle, code)
}
