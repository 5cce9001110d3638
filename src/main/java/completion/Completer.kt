/*
 * A one-method callback that is given an Exception, or null.
 */
package completion

fun interface Completer {
    fun complete(error: Exception?)
}
