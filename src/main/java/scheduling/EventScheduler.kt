/*
 * Holds the backend encoders by name and the queue that events run on, plus one shared logger.
 */
package scheduling

import encoding.EventEncoder
import executors.ExecutorQueue
import java.util.logging.Logger

class EventScheduler(val backendRegistry: Map<String, EventEncoder>, val executor: ExecutorQueue) {
    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
