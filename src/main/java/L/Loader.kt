/*
 * One-method loader that turns a possibly null Request and a Boolean flag into a result of any
 * type.
 */
package L

import D.Request

fun interface Loader {
    fun load(request: Request?, flag: Boolean): Any?
}
