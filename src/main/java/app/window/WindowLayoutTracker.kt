package app.window

import adapters.FlowAdapter
import android.app.Activity
import backend.WindowBackend
import concurrency.DispatcherHolder
import concurrency.JobHandle
import concurrency.Shim
import dispatch.MainLoader
import flows.CallbackFlow
import flows.FlowSource
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import layout.LayoutInfoSource
import layout.MetricsCalculator
import layout.WindowLayoutProducer
import scheduling.Subscriber

class WindowLayoutTracker : LayoutInfoSource {
    // 0: delegates to another tracker; 1: builds the flow from the window backend.
    @JvmField
    var kind: Int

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

    override fun windowLayoutFlow(activity: Activity): FlowSource =
        when (kind) {
            // Kind 0 forwards to the wrapped tracker; the adapter is not consulted on this path.
            0 -> (source as WindowLayoutTracker).windowLayoutFlow(activity)
            else -> {
                val block = WindowLayoutProducer(this, activity, null)
                val context: CoroutineContext = EmptyCoroutineContext
                val flow = CallbackFlow(block, context, -2, 1)
                val result: FlowSource = flow
                val unusedScope: Subscriber = DispatcherHolder.defaultDispatcher
                val flowContext: Shim = MainLoader.dispatcher
                val jobKey = JobHandle.key

                // The dispatcher context must not carry a Job; one found here fails with
                // IllegalArgumentException before any flow is returned.
                if (flowContext[jobKey] != null) {
                    throw IllegalArgumentException(
                        ("Flow context cannot contain job in it. Had " + flowContext).toString()
                    )
                }
                // The flow is fused onto the dispatcher only when it differs from the empty
                // context it was built with; otherwise it is returned unchanged.
                if (flowContext != context) flow.fuse(flowContext, -3, 1) else result
            }
        }

}
