/*
 * The registration lasts until the collector stops collecting: awaitClose suspends until then, and
 * its block unregisters the same consumer instance that was registered.
 */
package layout

import android.app.Activity
import app.window.WindowLayoutTracker
import backend.WindowBackend
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

// The window layout flow's block: sends each layout info that the backend reports for the activity.
class WindowLayoutProducer(
    private val tracker: WindowLayoutTracker,
    private val activity: Activity,
    private val continuation: Continuation<Unit>?
) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        // Throws ClassCastException if the tracker's backend is not a WindowBackend.
        val backend = tracker.backend as WindowBackend
        // trySend never suspends; if the channel is closed, or its buffer is full under a
        // suspending policy, that value is dropped.
        val consumer = Consumer<Any?> { scope.trySend(it) }
        // This executor runs each callback right away, on the thread that reports the change.
        backend.registerLayoutChangeCallback(activity, Executor { it.run() }, consumer)
        scope.awaitClose { backend.unregisterLayoutChangeCallback(consumer) }
    }
}
