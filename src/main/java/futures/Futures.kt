/*
 * A Future that runs listeners on an executor once it is done, and a listener told of either
 * success or failure.
 */
package futures

import java.util.concurrent.Executor
import java.util.concurrent.Future

interface TaskSource : Future<Any?> {
    fun addListener(listener: Runnable, executor: Executor)
}

interface TaskListener {
    fun onSuccess(value: Any?)
    fun onFailure(t: Throwable)
}
