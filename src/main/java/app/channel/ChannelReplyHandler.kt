/*
 * Decodes a reply that arrives on a Flutter message channel and hands the outcome to a callback. A
 * list reply with more than one element is read as an error of code, message and details and
 * passed to MessageRouter. A one-element list is read as a success value. Anything that is not a
 * list goes to ReplyUtils as a connection error. The value of caseIndex decides how the success
 * value is typed and whether a null value is allowed.
 */
package app.channel

import app.core.MessageRouter
import io.flutter.plugin.common.BasicMessageChannel

/**
 * channelName is used only for connection errors, and caseIndex decides how a successful payload
 * is decoded.
 */
class ChannelReplyHandler(
    val channelName: String,
    val caseIndex: Int,
    val callback: (Result<Any?>) -> Unit,
) : BasicMessageChannel.Reply<Any> {
    /**
     * The callback is called once for each reply, unless a cast or an index throws first.
     */
    override fun reply(message: Any?) {
        when (caseIndex) {
            // A success here may carry a null String.
            14 -> {
                if (message is List<*>) {
                    // An error reply carries code, message and details.
                    if (message.size > 1) {
                        // An error list needs at least three elements, because message[2] is read
                        // with no size check.
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        MessageRouter.deliverError(ApiError(code, msg, details), callback)
                    } else {
                        // An empty list throws here, because message[0] is read whether or not the
                        // list has any elements.
                        val output = (message[0] as String?)
                        callback(Result.success(output))
                    }
                } else {
                    // A null message is not a List, so it also lands here.
                    ReplyUtils.deliverConnectionError(channelName, callback)
                }
            }

            // A success here must carry a non-null List<String>.
            16 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        MessageRouter.deliverError(ApiError(code, msg, details), callback)
                    } else if (message[0] == null) {
                        callback(
                            Result.failure(
                                ApiError(
                                    "null-error",
                                    "Flutter api returned null value for non-null return value.",
                                    ""
                                )
                            )
                        )
                    } else {
                        // The element type is not checked at this cast, so wrong elements only
                        // fail later, when they are read.
                        val output = (message[0] as List<String>)
                        callback(Result.success(output))
                    }
                } else {
                    ReplyUtils.deliverConnectionError(channelName, callback)
                }
            }

            // A success here must carry a non-null Boolean.
            21 -> {
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        MessageRouter.deliverError(ApiError(code, msg, details), callback)
                    } else if (message[0] == null) {
                        callback(
                            Result.failure(
                                ApiError(
                                    "null-error",
                                    "Flutter api returned null value for non-null return value.",
                                    ""
                                )
                            )
                        )
                    } else {
                        // For example, a reply of [true] succeeds with true, while [null] was
                        // already turned into a "null-error" failure above.
                        val output = (message[0] as Boolean)
                        callback(Result.success(output))
                    }
                } else {
                    ReplyUtils.deliverConnectionError(channelName, callback)
                }
            }

            else -> {
                // Any other caseIndex expects no payload.
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        MessageRouter.deliverError(ApiError(code, msg, details), callback)
                    } else {
                        // Whatever the single element holds, it is ignored, and Unit is delivered.
                        ReplyUtils.deliverSuccess(Unit, callback)
                    }
                } else {
                    ReplyUtils.deliverConnectionError(channelName, callback)
                }
            }
        }
    }
}
