/*
 * A cold flow: each collect builds a fresh callbackFlow from block, so block runs once per
 * collector, and the stored buffer and context are then applied to it.
 */
package flows

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

// capacity takes kotlinx's Channel constants (-3 keeps the capacity it had); overflow is
// BufferOverflow's ordinal.
class CallbackFlow(
    private val block: suspend (ProducerScope<Any?>) -> Unit,
    private val context: CoroutineContext,
    private val capacity: Int,
    private val overflow: Int
) : Flow<Any?> {
    /**
     * An overflow value outside 0 to 2 throws IndexOutOfBoundsException here, when the flow is
     * collected.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) =
        callbackFlow(block).buffer(capacity, BufferOverflow.entries[overflow]).flowOn(context).collect(collector)

    /**
     * A flow built with capacity 64 and fused with -3 keeps 64; fused with 10, it takes 10.
     * Elements of the new context override those of this one for the same key.
     */
    fun fuse(context: CoroutineContext, capacity: Int, overflow: Int): Flow<Any?> =
        CallbackFlow(block, this.context + context, if (capacity == -3) this.capacity else capacity, overflow)
}
