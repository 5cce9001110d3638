/*
 * Two wrappers that delegate get to another supplier; only the first is Serializable, and
 * serializing it needs p to be serializable too.
 */
package suppliers

import java.io.Serializable

fun interface Supplier {
    fun get(): Any?
}

class SerializableSupplier(private val p: Supplier) : Supplier, Serializable {
    override fun get() = p.get()
}

class NonSerializableSupplier(private val p: Supplier) : Supplier {
    override fun get() = p.get()
}
