/*
 * A request names the backend it goes to; the payload type carries nothing.
 */
package events

class EventRequest(val backendName: String)

class EventPayload
