/*
 * A process-wide list of saved predictions; CopyOnWriteArrayList lets readers iterate while
 * another thread saves.
 */
package store

import java.util.concurrent.CopyOnWriteArrayList

object PredictionStore {
    class Entry(val event: String, val text: String, val features: FloatArray)

    val entries = CopyOnWriteArrayList<Entry>()

    fun save(event: String, text: String, features: FloatArray) {
        entries.add(Entry(event, text, features))
    }
}
