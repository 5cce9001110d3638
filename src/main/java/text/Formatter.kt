/*
 * Fills each %s with the next argument; a %s %s with x gives a x %s.
 */
package text

object Formatter {
    fun format(template: String, vararg args: Any?): String {
        var next = 0
        return Regex("%s").replace(template) { if (next < args.size) args[next++].toString() else it.value }
    }
}
