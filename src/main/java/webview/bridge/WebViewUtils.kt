/*
 * Holds helpers for the bridge. The abstract instance part builds a recaptcha-backed task chain
 * from FirebaseAuth and leaves the map and the starting recaptcha task to subclasses. The
 * companion holds stateless statics: reading a finished future through interrupts, naming Play
 * services status codes, comparing comparators of sorted collections, wrapping suppliers by
 * serializability, wiring Flutter message channels for WebSettings, and typed Bundle reads and
 * writes. None of the statics share state, so they can be called in any order.
 */
package webview.bridge

import android.os.Bundle
import channel.WebSettingsApi
import channel.WebSettingsHandler
import callbacks.ContinuationStep
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import listeners.ListenerRunnable
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import adapters.ChannelContinuation
import codecs.DefaultCodecProvider
import suppliers.Supplier
import suppliers.SerializableSupplier
import suppliers.NonSerializableSupplier
import collect.ArrayListValuesBuilder
import collect.NaturalOrdering
import collect.SortedElements
import futures.TaskSource
import futures.TaskListener
import text.Formatter
import preconditions.Checks
import java.io.Serializable
import java.util.Comparator
import java.util.SortedSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

abstract class WebViewUtils {

    /**
     * Returns a builder bound to this instance; the check runs on the fixed
     * expected-values-per-key count of 2 before the builder is made.
     */
    open fun createBuilder(): ArrayListValuesBuilder<out Any, out Any> {
        Checks.checkNonNegative(2, "expectedValuesPerKey")
        return ArrayListValuesBuilder(this)
    }

    abstract fun getMap(): Map<*, *>

    /**
     * When the result of auth.m() is non-null and has the email/password provider, the chain
     * starts from its own recaptcha task; otherwise it starts from getRecaptchaTask(null). Both
     * paths share the same continuation instance.
     */
    open fun getTokenWithRecaptcha(
        auth: FirebaseAuth,
        email: String,
        action: RecaptchaAction?
    ): Task<*> {
        // One continuation, built with 20, serves both branches; on the first branch it is also
        // chained as the middle step.
        val continuation = ContinuationStep(this, 20)
        val recaptchaConfig = auth.m()
        // On this branch the config's own task, fetched with false as its second argument, passes
        // through the shared continuation, and the final ChannelContinuation receives the config
        // itself.
        if (recaptchaConfig != null && recaptchaConfig.hasProvider("EMAIL_PASSWORD_PROVIDER")) return recaptchaConfig
            .fetchRecaptchaTask(email, false, action)
            .continueWithTask(continuation)
            .continueWithTask(ChannelContinuation(20, email, recaptchaConfig, action, continuation))
        // Fallback branch: the chain starts from getRecaptchaTask with a null name, and the
        // ChannelContinuation is built from the action, auth and email instead of a config.
        return getRecaptchaTask(null).continueWithTask(ChannelContinuation(action, auth, email, continuation))
    }

    /**
     * Supplies the task the fallback branch of getTokenWithRecaptcha starts from; that caller
     * always passes null.
     */
    abstract fun getRecaptchaTask(name: String?): Task<*>

    companion object {

        // Wraps the possibly null listener in a ListenerRunnable that also holds the source, then
        // registers it on the source to run on the given executor.
        @JvmStatic
        fun addListener(source: TaskSource, listener: TaskListener?, executor: Executor) =
            source.addListener(ListenerRunnable(source, listener, 1, 0), executor)

        // Only for futures that are already done: a pending one throws IllegalStateException at
        // once rather than blocking.
        @JvmStatic
        @Throws(ExecutionException::class)
        fun getUninterruptibly(future: Future<*>): Any? {
            var interrupted = false
            if (!future.isDone) throw IllegalStateException(Formatter.format("Future was expected to be done: %s", future))
            try {
                // The loop repeats only after an InterruptedException; otherwise it returns the
                // value or lets ExecutionException or a cancellation exception propagate.
                while (true) return try {
                    future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                    continue
                }
            } finally {
                // Restores the interrupt flag swallowed above, so callers still see the interrupt
                // once the result or exception comes back.
                if (interrupted) Thread.currentThread().interrupt()
            }
        }

        // Identity first, then equals; two nulls are equal, and null against a non-null value is
        // false because Kotlin's == handles null.
        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?) = a === b || a == b

        // Maps Play services status codes to their constant names; any code not listed, e.g. 99,
        // yields "unknown status code: 99".
        @JvmStatic
        fun statusCodeString(statusCode: Int): String = when (statusCode) {
            CommonStatusCodes.API_NOT_CONNECTED -> "API_NOT_CONNECTED"
            CommonStatusCodes.CANCELED -> "CANCELED"
            CommonStatusCodes.CONNECTION_SUSPENDED_DURING_CALL -> "CONNECTION_SUSPENDED_DURING_CALL"
            18 -> "DEAD_CLIENT" // CommonStatusCodes.DEAD_CLIENT, which the served play-services-basement no longer has
            CommonStatusCodes.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            CommonStatusCodes.ERROR -> "ERROR"
            CommonStatusCodes.INTERNAL_ERROR -> "INTERNAL_ERROR"
            CommonStatusCodes.INTERRUPTED -> "INTERRUPTED"
            CommonStatusCodes.INVALID_ACCOUNT -> "INVALID_ACCOUNT"
            CommonStatusCodes.NETWORK_ERROR -> "NETWORK_ERROR"
            CommonStatusCodes.RECONNECTION_TIMED_OUT -> "RECONNECTION_TIMED_OUT"
            CommonStatusCodes.RECONNECTION_TIMED_OUT_DURING_UPDATE -> "RECONNECTION_TIMED_OUT_DURING_UPDATE"
            CommonStatusCodes.REMOTE_EXCEPTION -> "REMOTE_EXCEPTION"
            CommonStatusCodes.RESOLUTION_REQUIRED -> "RESOLUTION_REQUIRED"
            CommonStatusCodes.SERVICE_DISABLED -> "SERVICE_DISABLED"
            CommonStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
            CommonStatusCodes.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
            CommonStatusCodes.SUCCESS -> "SUCCESS"
            CommonStatusCodes.SUCCESS_CACHE -> "SUCCESS_CACHE"
            CommonStatusCodes.TIMEOUT -> "TIMEOUT"
            else -> "unknown status code: $statusCode"
        }

        // True only when the iterable is a SortedSet or SortedElements whose ordering equals the
        // given comparator; any other iterable gives false, even if its contents are sorted.
        @JvmStatic
        fun hasSameComparator(iterable: Iterable<*>, comparator: Comparator<*>): Boolean {
            var comparator2: Comparator<*>?
            if (iterable is SortedSet<*>) {
                comparator2 = iterable.comparator()
                // A SortedSet with no comparator uses natural order, so it is compared as
                // NaturalOrdering.INSTANCE; passing that instance for a plain TreeSet returns
                // true.
                if (comparator2 == null) {
                    comparator2 = NaturalOrdering.INSTANCE
                }
            } else if (iterable is SortedElements<*>) {
                comparator2 = iterable.comparator
            } else {
                return false
            }
            return comparator == comparator2
        }

        // The wrapper checks come before the Serializable test, so a supplier that is already
        // wrapped is returned as is and never nested. Any other supplier gets SerializableSupplier
        // if it is Serializable, and NonSerializableSupplier if not.
        @JvmStatic
        fun wrapSerializable(p: Supplier) =
            if (p is NonSerializableSupplier || p is SerializableSupplier) p
            else if (p is Serializable) SerializableSupplier(p)
            else NonSerializableSupplier(p)

        // Registers one BasicMessageChannel per WebSettings method under its pigeon channel name,
        // all sharing one codec. Each handler gets a distinct number from 0 to 15, and the numbers
        // do not follow channel order (setDomStorageEnabled 0, setBuiltInZoomControls 1), so keep
        // each name paired with its number when editing. A null api sets every handler to null,
        // which clears these channels.
        @JvmStatic
        fun setUpWebSettingsHandlers(binaryMessenger: BinaryMessenger, api: WebSettingsApi?) {
            // The codec comes from the api's holder when both are present; a null api, holder or
            // codec falls back to DefaultCodecProvider(1).
            val codec: MessageCodec<Any> = api?.apiHolder?.getCodec() ?: DefaultCodecProvider(1)
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 0) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 7) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 8) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 9) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 10) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 11) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 12) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 13) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 14) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 15) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 1) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 2) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 3) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 4) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 5) else null) }
            BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString", codec)
                .also { it.setMessageHandler(if (api != null) WebSettingsHandler(api, 6) else null) }
        }

        // Maps 0, 1 and 2 to 1, 2 and 3 by finding the value whose predecessor equals the input;
        // e.g. 2 matches 3.
        @JvmStatic
        fun lookupEnumValue(forceStartInSandboxInt: Int): Int {
            // Default kept for any unmatched input, such as -1 or 7.
            var savedRetValue : Int = 1
            for (forceStartInSandbox in intArrayOf(1, 2, 3)) {
                if (forceStartInSandbox - 1 == forceStartInSandboxInt) {
                    savedRetValue = forceStartInSandbox
                }
            }
            return savedRetValue
        }

        // A missing key or a stored null returns default without any type check. A present value
        // must be an instance of cls2 or one of its subtypes; otherwise IllegalStateException
        // names the key and both types. For example, a stored Long read with String's class
        // throws.
        @JvmStatic
        fun getBundleValue(bundle: Bundle, key: String, cls2: Class<*>, default: Any?): Any? {
            val ob = bundle[key] ?: return default
            if (cls2.isAssignableFrom(ob.javaClass)) return ob
            throw IllegalStateException(
                "Invalid conditional user property field type. '${key}' expected [${cls2.canonicalName}] but was [${ob.javaClass.canonicalName}]"
            )
        }

        // Always writes under the key "value": Double and Long keep their type, and every other
        // value is stored as its toString text, e.g. the Int 5 becomes "5".
        @JvmStatic
        fun putBundleValue(bundle: Bundle, valObj: Any) = if (valObj is Double) bundle.putDouble("value", valObj)
            else if (valObj is Long) bundle.putLong("value", valObj)
            else bundle.putString("value", valObj.toString())
    }
}
