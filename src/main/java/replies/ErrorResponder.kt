/*
 * Hands the callback a failed Result whose ApiError holds the given code, message and details.
 */
package replies

import app.channel.ApiError

object ErrorResponder {
    fun sendError(code: String, message: String, details: Any?, callback: (Result<Any?>) -> Unit) =
        callback(Result.failure(ApiError(code, message, details)))
}
