/*
 * A successful task passes through unchanged; a failed one starts a token fetch whose result goes
 * to the ContinuationStep. The public constructor used decides where the reCAPTCHA source comes
 * from: a given RecaptchaConfig, or the FirebaseAuth instance.
 */
package adapters

import callbacks.ContinuationStep
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.RecaptchaConfig

// A failed operation gets one retry with a reCAPTCHA token: a fresh one where reCAPTCHA is enforced.
class ChannelContinuation<T> private constructor(
    private val email: String,
    private val config: RecaptchaConfig?,
    private val auth: FirebaseAuth?,
    private val action: RecaptchaAction?,
    private val step: ContinuationStep,
) : Continuation<T, Task<Any?>> {
    /**
     * config is set on this path, so the second argument to fetchRecaptchaTask is true.
     */
    constructor(kind: Int, email: String, config: RecaptchaConfig, action: RecaptchaAction?, step: ContinuationStep) :
        this(email, config, null, action, step)

    /**
     * config is null on this path, so the source comes from auth and the second argument to
     * fetchRecaptchaTask is false.
     */
    constructor(action: RecaptchaAction?, auth: FirebaseAuth, email: String, step: ContinuationStep) :
        this(email, null, auth, action, step)

    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<T>): Task<Any?> {
        val recaptcha = config ?: auth?.m()
        // With no source to ask, a failed task is also returned as it is, failure included.
        if (task.isSuccessful || recaptcha == null) return task as Task<Any?>
        return recaptcha.fetchRecaptchaTask(email, config != null, action).continueWithTask(step)
    }
}
