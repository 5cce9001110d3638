/*
 * Layout callbacks are registered per activity and executor; unregistering identifies the callback
 * by the same Consumer instance that was registered.
 */
package backend

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

interface WindowBackend {
    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, callback: Consumer<Any?>)
    fun unregisterLayoutChangeCallback(callback: Consumer<Any?>)
}
