/*
 * Supplies a flow of window layout updates for an activity. It either forwards to a wrapped
 * tracker or builds a callback-driven flow itself. The constructor used sets kind and decides what
 * source and backend hold. windowLayoutFlow branches on kind to choose the path.
 */
package app.window

import adapters.FlowAdapter
import android.app.Activity
import backend.WindowBackend
import flows.CallbackFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import layout.LayoutInfoSource
import layout.MetricsCalculator
import layout.WindowLayoutProducer

class WindowLayoutTracker : LayoutInfoSource {
    // 0: delegates to another tracker; 1: builds the flow from the window backend.
    @JvmField
    var kind: Int

    /**
     * Holds the wrapped tracker when kind is 0, and the shared MetricsCalculator instance
     * otherwise. Backend pairs with it, holding either a FlowAdapter or the WindowBackend.
     */
    @JvmField
    val source: Any

    @JvmField
    val backend: Any

    constructor(tracker: WindowLayoutTracker) : this(tracker, FlowAdapter(12))

    constructor(windowBackend: WindowBackend) {
        kind = 1
        source = MetricsCalculator.instance
        backend = windowBackend
    }

    constructor(tracker: WindowLayoutTracker, adapter: FlowAdapter) {
        kind = 0
        source = tracker
        backend = adapter
    }

    /**
     * Any kind other than 0 takes the building branch, because kind is a mutable field and may
     * hold other values.
     */
    override fun windowLayoutFlow(activity: Activity): Flow<Any?> =
        when (kind) {
            0 -> (source as WindowLayoutTracker).windowLayoutFlow(activity)
            else -> {
                val block = WindowLayoutProducer(this, activity, null)
                val context: CoroutineContext = EmptyCoroutineContext
                val flow = CallbackFlow(block, context, Channel.BUFFERED, 1)
                val flowContext = Dispatchers.Main

                // Dispatchers.Main carries no Job, so this guard passes. The main dispatcher also
                // differs from the empty context, so the fuse branch below is the one taken.
                if (flowContext[Job] != null) {
                    throw IllegalArgumentException("Flow context cannot contain job in it. Had " + flowContext)
                }
                if (flowContext != context) flow.fuse(flowContext, -3, 1) else flow
            }
        }

}
