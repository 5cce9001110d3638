/*
 * One-method sink for an error code, a message and optional details.
 */
package messaging

fun interface MessageSink {
    fun error(code: String, message: String, details: Any?)
}
