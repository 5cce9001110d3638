/*
 * Wraps a delegate that handles a method call together with its argument map.
 */
package tasks

import camera.MethodCall

class MethodHandler(val delegate: Delegate) {
    fun interface Delegate {
        fun handle(call: MethodCall, args: Map<String?, Any?>)
    }
}
