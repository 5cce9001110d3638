/*
 * A CompletableFuture that also serves as a TaskSource; set and setException return false if it is
 * already complete.
 */
package results

import futures.TaskSource
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class MethodResult : CompletableFuture<Any?>(), TaskSource {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)

    override fun addListener(listener: Runnable, executor: Executor) {
        // A listener added after completion still runs, on the given executor.
        whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}
