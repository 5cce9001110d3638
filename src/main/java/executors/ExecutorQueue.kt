/*
 * Passes each task to the wrapped executor, which decides the thread it runs on.
 */
package executors

import java.util.concurrent.Executor

class ExecutorQueue(private val executor: Executor) {
    fun enqueue(task: Runnable) = executor.execute(task)
}
