/*
 * Encodes an event payload, and later sends the encoded value; SendTask makes the send call.
 */
package encoding

import events.EventPayload

interface EventEncoder {
    fun encode(payload: EventPayload): Any?
    fun send(encoded: Any?)
}
