/*
 * Holds one nullable sink of any type.
 */
package queue

class QueueEntry(val sink: Any?)
