/*
 * Chained after a token fetch; if that task failed, reading task.result throws, and
 * continueWithTask turns the exception into the failure of the returned task.
 */
package callbacks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import webview.bridge.WebViewUtils

// Runs the owner's operation with the reCAPTCHA token that the task gives.
class ContinuationStep(val owner: WebViewUtils, val kind: Int) : Continuation<String, Task<Any?>> {
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<String>): Task<Any?> = owner.getRecaptchaTask(task.result) as Task<Any?>
}
