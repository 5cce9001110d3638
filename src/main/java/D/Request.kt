/*
 * A marker request type, plus one-method callbacks for taking a result and for looking a value up
 * by key.
 */
package D

interface Request

fun interface Callback {
    fun onResult(result: Any?)
}

fun interface Lookup {
    fun get(key: Any): Any?
}
