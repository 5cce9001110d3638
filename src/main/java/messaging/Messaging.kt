package messaging

typealias BinaryMessenger = io.flutter.plugin.common.BinaryMessenger

typealias CodecProvider = io.flutter.plugin.common.MessageCodec<Any>

fun interface MessageSink {
    fun error(code: String, message: String, details: Any?)
}
