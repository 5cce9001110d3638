/*
 * A channel handler receives data, params and a sink; the other types hold data or nothing.
 */
package handling

class RequestInfo(val data: Any?)

fun interface ChannelHandler {
    fun handle(data: Any?, params: ParamsHolder, sink: ResultSink)
}

class ParamsHolder

class ResultSink
