/*
 * Carries a MethodChannel answer to a thread blocked on the semaphore. Writing the ref before
 * release means that a thread which acquires the permit sees the written value.
 */
package m6

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class Plugin(val methodChannel: MethodChannel)

// Puts the Dart side's answer into the ref; the waiter on the semaphore is released on every outcome.
class AuthCallback(private val ref: Ref.ObjectRef<*>, private val semaphore: Semaphore, val plugin: Plugin) :
    MethodChannel.Result {
    override fun success(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        (ref as Ref.ObjectRef<Any?>).element = result
        semaphore.release()
    }

    /**
     * On error or notImplemented the ref keeps whatever it held before, and the waiter is still
     * woken.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = semaphore.release()

    override fun notImplemented() = semaphore.release()
}
