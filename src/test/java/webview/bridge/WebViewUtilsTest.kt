/*
 * Tests WebViewUtils helpers and ShakeListener. The WebViewUtils side covers a multimap builder
 * backed by the subclass's map, a sign-in that fetches a reCAPTCHA token and retries once, and a
 * future listener run on a given executor. It also covers an uninterruptible get, value and Bundle
 * helpers, comparator matching for sorted sources, and wrapping of suppliers. SignIn is the only
 * WebViewUtils subclass; it records every token passed to getRecaptchaTask, so tests can check how
 * many attempts were made and with which token.
 */
package webview.bridge

import android.hardware.Sensor
import android.os.Bundle
import android.os.Looper
import collect.ArrayListValuesBuilder
import collect.NaturalOrdering
import collect.SortedElements
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.RecaptchaConfig
import futures.TaskListener
import java.io.IOException
import java.io.Serializable
import java.util.TreeSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowLog
import results.MethodResult
import suppliers.NonSerializableSupplier
import suppliers.SerializableSupplier
import suppliers.Supplier
import util.ShakeCallback
import webview.bridge.WebViewUtils.Companion.getBundleValue
import webview.bridge.WebViewUtils.Companion.hasSameComparator
import webview.bridge.WebViewUtils.Companion.putBundleValue
import webview.bridge.WebViewUtils.Companion.statusCodeString
import webview.bridge.WebViewUtils.Companion.wrapSerializable

@RunWith(RobolectricTestRunner::class)
class WebViewUtilsTest {
    // Signs in with the token it is given; the first `failures` runs are rejected.
    private class SignIn(private val failures: Int = 0) : WebViewUtils() {
        /**
         * getMap returns this map, so whatever the builder stores shows up here.
         */
        val keys = LinkedHashMap<Any, Any>()
        val tokens = mutableListOf<String?>()
        override fun getMap() = keys
        override fun getRecaptchaTask(name: String?): Task<*> {
            tokens.add(name)
            // Attempts numbered up to failures are rejected; later ones succeed with text naming
            // the token.
            return if (tokens.size <= failures) Tasks.forException<String>(IllegalStateException("rejected")) else Tasks.forResult("signed in with $name")
        }
    }

    @Test
    fun builderKeepsKeysInTheMapAndValuesInArrayLists() {
        val utils = SignIn()
        @Suppress("UNCHECKED_CAST")
        val multimap = (utils.createBuilder() as ArrayListValuesBuilder<String, Int>).build()
        multimap.put("a", 1)
        multimap.put("a", 2)
        // Two values under one key are kept in order in a single ArrayList.
        assertEquals(arrayListOf(1, 2), utils.keys["a"])
        assertTrue(utils.keys["a"] is ArrayList<*>)
    }

    @Test
    fun recaptchaTokenIsFetchedAndAFailedRunIsRetriedOnce() {
        // The enforced config lists a provider; the open one lists none.
        val enforced = RecaptchaConfig(setOf("EMAIL_PASSWORD_PROVIDER"))
        val open = RecaptchaConfig(emptySet())
        fun run(signIn: SignIn, config: RecaptchaConfig): Task<*> =
            signIn.getTokenWithRecaptcha(FirebaseAuth(config), "a@b.c", RecaptchaAction("signIn"))
                .also { shadowOf(Looper.getMainLooper()).idle() }
        val cached = "signIn:a@b.c:cached"
        val fresh = "signIn:a@b.c:fresh"
        // Each row gives the tokens expected in order: under enforcement the cached token goes
        // first and a fresh one on retry, while without it the first attempt carries null and the
        // retry uses the cached token.
        for ((signIn, config, tokens) in listOf(
            Triple(SignIn(), enforced, listOf(cached)),
            Triple(SignIn(1), enforced, listOf(cached, fresh)),
            Triple(SignIn(), open, listOf(null)),
            Triple(SignIn(1), open, listOf(null, cached)),
        )) {
            assertEquals("signed in with ${tokens.last()}", run(signIn, config).result)
            assertEquals(tokens, signIn.tokens)
        }
        // Three rejections in a row still stop after two attempts, so only one retry is ever made.
        val rejected = SignIn(3)
        assertFalse(run(rejected, enforced).isSuccessful)
        assertEquals(2, rejected.tokens.size)
    }

    @Test
    fun listenerGetsTheValueOrTheCauseOnTheExecutor() {
        val got = mutableListOf<Any?>()
        val listener = object : TaskListener {
            override fun onSuccess(value: Any?) {
                got.add(value)
            }

            override fun onFailure(t: Throwable) {
                got.add(t)
            }
        }
        val queued = mutableListOf<Runnable>()
        val source = MethodResult()
        // The listener does not run on the completing thread; it waits in the executor's queue.
        WebViewUtils.addListener(source, listener, Executor { queued.add(it) })
        source.set("value")
        assertTrue(got.isEmpty())
        queued.single().run()
        assertEquals(listOf<Any?>("value"), got)

        val error = IOException("offline")
        val failed = MethodResult()
        WebViewUtils.addListener(failed, listener, Executor { it.run() })
        // With a direct executor the failure arrives at once, as the original exception rather
        // than a wrapper.
        failed.setException(error)
        assertSame(error, got.last())
    }

    @Test
    fun uninterruptibleGetNeedsADoneFuture() {
        // This get() throws when the thread is interrupted, so getting a value shows that
        // getUninterruptibly cleared the flag while waiting and set it again afterwards.
        val done = object : Future<String> by CompletableFuture.completedFuture("v") {
            override fun get(): String {
                if (Thread.interrupted()) throw InterruptedException()
                return "v"
            }
        }
        Thread.currentThread().interrupt()
        assertEquals("v", WebViewUtils.getUninterruptibly(done))
        // Thread.interrupted also clears the flag, so later tests start uninterrupted.
        assertTrue(Thread.interrupted())

        val pending = CompletableFuture<String>()
        // A future that is not done is refused at once rather than waited for, with the future's
        // text in the message.
        val error = assertThrows(IllegalStateException::class.java) { WebViewUtils.getUninterruptibly(pending) }
        assertEquals("Future was expected to be done: $pending", error.message)
        // The ExecutionException of a failed future passes through.
        assertThrows(ExecutionException::class.java) { WebViewUtils.getUninterruptibly(CompletableFuture.failedFuture<String>(IOException())) }
    }

    @Test
    fun valueHelpers() {
        assertTrue(WebViewUtils.objectsEqual(null, null))
        // objectsEqual compares with equals, not identity, and treats two nulls as equal.
        assertTrue(WebViewUtils.objectsEqual("ab", "a" + "b".lowercase()))
        assertFalse(WebViewUtils.objectsEqual("ab", null))
        assertEquals("NETWORK_ERROR", statusCodeString(CommonStatusCodes.NETWORK_ERROR))
        // Codes without a name fall back to text naming the number.
        assertEquals("unknown status code: 9999", statusCodeString(9999))
        // lookupEnumValue maps 0, 1 and 2 to 1, 2 and 3, and other input, such as 7, to 1.
        assertEquals(listOf(1, 2, 3, 1), listOf(0, 1, 2, 7).map { WebViewUtils.lookupEnumValue(it) })

        val bundle = Bundle().apply {
            putString("name", "origin")
            putString("empty", null)
        }
        // Asking for a supertype works, a missing key or null value yields the default, and a
        // stored value of another type throws IllegalStateException.
        assertEquals("origin", getBundleValue(bundle, "name", CharSequence::class.java, "default"))
        assertEquals("default", getBundleValue(bundle, "missing", String::class.java, "default"))
        assertEquals("default", getBundleValue(bundle, "empty", String::class.java, "default"))
        assertThrows(IllegalStateException::class.java) { getBundleValue(bundle, "name", Long::class.javaObjectType, 0L) }
        // putBundleValue stores under the key value: a Double or Long as it is, an Int as its
        // text.
        putBundleValue(bundle, 2.5)
        assertEquals(2.5, bundle.get("value"))
        putBundleValue(bundle, 7L)
        assertEquals(7L, bundle.get("value"))
        putBundleValue(bundle, 5)
        assertEquals("5", bundle.get("value"))
    }

    @Test
    fun comparatorMatchesOnlyASortedSourcesOwn() {
        val reverse = Comparator.reverseOrder<String>()
        // A TreeSet without a comparator matches natural ordering, a sorted source matches only
        // its own comparator, and a plain list never matches.
        assertTrue(hasSameComparator(TreeSet<String>(), NaturalOrdering.INSTANCE))
        assertTrue(hasSameComparator(TreeSet(reverse), reverse))
        assertFalse(hasSameComparator(TreeSet<String>(), reverse))
        assertTrue(hasSameComparator(SortedElements(reverse, listOf("a", "b")), reverse))
        assertFalse(hasSameComparator(SortedElements(reverse, listOf("a", "b")), NaturalOrdering.INSTANCE))
        assertFalse(hasSameComparator(listOf("a", "b"), NaturalOrdering.INSTANCE))
    }

    @Test
    fun suppliersAreWrappedOnce() {
        val plain = Supplier { "plain" }
        val serializable = object : Supplier, Serializable {
            override fun get() = "serializable"
        }
        // A plain supplier is wrapped in NonSerializableSupplier and a serializable one in
        // SerializableSupplier, while an already wrapped supplier comes back unchanged.
        val wrapped = wrapSerializable(plain)
        assertTrue(wrapped is NonSerializableSupplier)
        assertEquals("plain", wrapped.get())
        assertTrue(wrapSerializable(serializable) is SerializableSupplier)
        assertEquals("serializable", wrapSerializable(serializable).get())
        assertSame(wrapped, wrapSerializable(wrapped))
    }

    @Test
    fun strongShakeCallsBackAndAFailingCallbackSwitchesTheListenerOff() {
        fun event(vararg values: Float) = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), values).build()
        // Without a callback, a strong shake is ignored.
        ShakeListener().onSensorChanged(event(20f, 10f, 5f))
        var shakes = 0
        val listener = ShakeListener().apply { callback = ShakeCallback { shakes++ } }
        listener.onSensorChanged(event(20f, 10f, 5f))
        // The weaker reading is not counted as a shake.
        listener.onSensorChanged(event(9.8f, 0f, 0f))
        assertEquals(1, shakes)

        // When the callback throws, ErrorLogger records the error and the listener stops handling
        // events, so the next strong shake is ignored.
        listener.callback = ShakeCallback { shakes++; throw IllegalStateException("broken") }
        listener.onSensorChanged(event(20f, 10f, 5f))
        assertEquals(2, shakes)
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").single().throwable is IllegalStateException)
        listener.onSensorChanged(event(20f, 10f, 5f))
        assertEquals(2, shakes)
    }
}
