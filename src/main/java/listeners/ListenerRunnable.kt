/*
 * Runs one of onSuccess and onFailure, or neither when the listener is null.
 */
package listeners

import futures.TaskListener
import futures.TaskSource
import java.util.concurrent.ExecutionException
import webview.bridge.WebViewUtils

// Hands the done source's value, or its failure's cause, to the listener.
class ListenerRunnable(val source: TaskSource, val listener: TaskListener?, val kind: Int, val flags: Int) : Runnable {
    override fun run() {
        val value = try {
            WebViewUtils.getUninterruptibly(source)
        } catch (e: ExecutionException) {
            // An ExecutionException is unwrapped, so the listener sees the original failure; a
            // wrapper with no cause is passed on as it is.
            listener?.onFailure(e.cause ?: e)
            return
        } catch (e: RuntimeException) {
            // Any other RuntimeException reaches the listener unchanged; Errors and checked
            // exceptions propagate out of run.
            listener?.onFailure(e)
            return
        }
        listener?.onSuccess(value)
    }
}
