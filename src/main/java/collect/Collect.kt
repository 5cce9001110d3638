/*
 * Collection helpers: a multimap with list values, a comparator in natural order, and an Iterable
 * that sorts its elements once.
 */
package collect

import webview.bridge.WebViewUtils

// Builds a multimap whose keys live in the map that keys.getMap() gives, each with an ArrayList of values.
class ArrayListValuesBuilder<K, V>(private val keys: WebViewUtils) {
    inner class Multimap(val map: MutableMap<K, MutableList<V>>) {
        /**
         * getOrPut creates a key's list only on its first put; duplicate values are kept, in the
         * order they were added.
         */
        fun put(key: K, value: V) = map.getOrPut(key) { ArrayList() }.add(value)
    }

    @Suppress("UNCHECKED_CAST")
    fun build() = Multimap(keys.getMap() as MutableMap<K, MutableList<V>>)
}

class NaturalOrdering private constructor() : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)

    companion object {
        @JvmField
        val INSTANCE = NaturalOrdering()
    }
}

/**
 * Sorting happens once, at construction, so later changes to the source are not seen; sortedWith
 * is stable, so equal elements keep their order.
 */
class SortedElements<T>(val comparator: Comparator<in T>, elements: Iterable<T>) : Iterable<T> by elements.sortedWith(comparator)
