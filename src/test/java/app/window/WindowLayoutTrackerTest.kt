/*
 * Checks windowLayoutFlow on a tracker that wraps another tracker over a fake backend. The flow
 * registers a layout callback with the backend only once the main looper runs, and passes each
 * value that callback receives on to the collector. When the collecting job is cancelled, it
 * unregisters that same callback.
 */
package app.window

import android.app.Activity
import android.os.Looper
import backend.WindowBackend
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowLayoutTrackerTest {
    @Test
    fun flowRegistersOnMainEmitsEachLayoutAndUnregisters() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val registered = mutableListOf<Consumer<Any?>>()
        val unregistered = mutableListOf<Consumer<Any?>>()
        val backend = object : WindowBackend {
            override fun registerLayoutChangeCallback(activity: Activity, executor: Executor, callback: Consumer<Any?>) {
                registered.add(callback)
                assertSame(screen, activity)
            }

            override fun unregisterLayoutChangeCallback(callback: Consumer<Any?>) {
                unregistered.add(callback)
            }
        }
        val received = mutableListOf<Any?>()
        val flow = WindowLayoutTracker(WindowLayoutTracker(backend)).windowLayoutFlow(screen)
        // The Unconfined dispatcher starts collecting at once on this thread, yet registration
        // still waits for the main looper, so registered stays empty until idle().
        val job = CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { received.add(it) } }
        assertTrue(registered.isEmpty())
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        val listener = registered.single()
        listener.accept("layout 1")
        listener.accept("layout 2")
        main.idle()
        assertEquals(listOf("layout 1", "layout 2"), received)
        // Cancelling the collector must give the backend back the exact Consumer it registered,
        // once the main looper runs.
        job.cancel()
        main.idle()
        assertEquals(listOf(listener), unregistered)
    }
}
