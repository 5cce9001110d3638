/*
 * One-method reporter for an exception together with a code and a message.
 */
package reporting

fun interface ErrorReporter {
    fun report(exception: Exception, code: String, message: String)
}
