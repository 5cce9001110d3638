/*
 * Result helpers for calls to Dart: values and connection failures are wrapped in a Result and
 * handed to a callback, and an ApiError carries the code, message and details of a failure.
 */
package app.channel

import android.util.Log

class ApiError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

object ReplyUtils {
    fun deliverSuccess(value: Any?, callback: (Result<Any?>) -> Unit) = callback(Result.success(value))

    /**
     * The message names the channel, and details is an empty string.
     */
    fun deliverConnectionError(channelName: String, callback: (Result<Any?>) -> Unit) = callback(
        Result.failure(ApiError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
    )
}

// The callback of a call to Dart whose reply carries nothing back: only a failure is worth a log.
class CompletionCallback(val kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.exceptionOrNull()?.let { Log.e("CompletionCallback", "Call to Dart failed: ${it.message}", it) }
    }
}

class Bridge(val adapter: ApiStub)
