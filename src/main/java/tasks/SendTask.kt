/*
 * When run, looks up the request's backend by name and sends the encoded value; an unknown name
 * throws NoSuchElementException.
 */
package tasks

import encoding.EventEncoder
import events.EventRequest
import scheduling.EventScheduler

class SendTask(val scheduler: EventScheduler, val request: EventRequest, val encoded: Any?, val kind: Int) : Runnable {
    override fun run() = (scheduler.backendRegistry.getValue(request.backendName) as EventEncoder).send(encoded)
}
