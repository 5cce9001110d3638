/*
 * A HashMap-backed Lookup: put stores a value under a key, replacing any earlier one, and get
 * returns null for a key never put.
 */
package S

import D.Lookup

class Registry : Lookup {
    private val entries = HashMap<Any, Any?>()

    fun put(key: Any, value: Any?) {
        entries[key] = value
    }

    override fun get(key: Any): Any? = entries[key]

    companion object {
        const val H = "H"
    }
}
