/*
 * Holds the one request a load belongs to, plus its result; once finishLoad clears the request,
 * current() returns null.
 */
package R

import D.Callback
import D.Request

class Controller(private var request: Request?) {
    var result: Any? = null

    fun current(): Request? = request

    fun finishLoad() {
        request = null
    }
}

fun interface RequestDispatcher {
    fun dispatch(result: Any?, callback: Callback)
}
