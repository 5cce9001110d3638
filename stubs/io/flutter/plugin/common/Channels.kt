// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common): an in-process
// messenger that hands plain objects to the handler of a channel, with no engine, Dart or encoding.
package io.flutter.plugin.common

interface MessageCodec<T>

/**
 * Calls the handler at once on the caller's thread, so a reply can come before send returns, while
 * Flutter replies asynchronously.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, (Any?, (Any?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    // As the engine does when nothing listens on the Dart side, a send with no handler gets null.
    fun send(channel: String, message: Any?, reply: (Any?) -> Unit) =
        handlers[channel]?.invoke(message, reply) ?: reply(null)
}

/**
 * codec is never read and may be null.
 */
class BasicMessageChannel<T>(val messenger: BinaryMessenger, val name: String, val codec: MessageCodec<T>?) {
    fun interface Reply<T> {
        fun reply(message: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    @Suppress("UNCHECKED_CAST")
    fun send(message: T?, callback: Reply<T>?) = messenger.send(name, message) { callback?.reply(it as T?) }

    @Suppress("UNCHECKED_CAST")
    fun setMessageHandler(handler: MessageHandler<T>?) = messenger.setMessageHandler(
        name, handler?.let { { message, reply -> it.onMessage(message as T?, Reply { value -> reply(value) }) } }
    )
}

// The Dart side answers a call with [result], with [code, message, details], or with null when it
// has no handler for the method.
class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) = messenger.send(name, listOf(method, arguments)) {
        when {
            it !is List<*> -> callback?.notImplemented()
            it.size == 1 -> callback?.success(it[0])
            else -> callback?.error(it[0] as String, it[1] as String?, it[2])
        }
    }
}
