/*
 * Hands any Throwable to the callback as a failed Result.
 */
package app.core

object MessageRouter {
    fun deliverError(error: Throwable, callback: (Result<Any?>) -> Unit) = callback(Result.failure(error))
}
