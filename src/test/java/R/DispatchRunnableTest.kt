/*
 * Tests four DispatchRunnable variants. The first dispatches a controller's load through a
 * registry, and the second releases an AudioTrack, notifies on the main looper and counts down the
 * shared Pool. The third fetches a public key over HTTP and wakes a waiter through a condition,
 * and the fourth calls a MethodChannel and puts the answer in a ref.
 */
package R

import A0.Handle
import D.Callback
import D.Request
import L.Loader
import S.Registry
import X0.Pool
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import h.Observer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import m6.Plugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import z.Releaser

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    @Test
    fun loadIsDispatchedOnlyForTheCurrentRequest() {
        val request = object : Request {}
        val results = mutableListOf<Any?>()
        // The dispatcher stored under Registry.H passes the loaded result straight to the
        // callback.
        val registry = Registry().apply { put(Registry.H, RequestDispatcher { result, callback -> callback.onResult(result) }) }
        val controller = Controller(request)
        // The loader gets the controller's own request, so it returns loaded:true; that value
        // reaches the callback and the controller, and the request is then cleared.
        DispatchRunnable(controller, Loader { r, _ -> "loaded:${r === request}" }, request, registry, Callback { results.add(it) }, 0).run()
        assertEquals(listOf<Any?>("loaded:true"), results)
        assertEquals("loaded:true", controller.result)
        assertNull(controller.current())

        val superseded = Controller(object : Request {})
        // This controller holds a different request, so neither the loader nor the callback may
        // run; fail() would throw if either did.
        DispatchRunnable(superseded, Loader { _, _ -> fail() }, request, registry, Callback { fail() }, 0).run()

        val pending = Controller(request)
        // An empty registry has no dispatcher under H, so run throws NullPointerException, and the
        // request is left in place rather than cleared.
        assertThrows(NullPointerException::class.java) {
            DispatchRunnable(pending, Loader { _, _ -> "loaded" }, request, Registry(), Callback { fail() }, 0).run()
        }
        assertSame(request, pending.current())
    }

    @Test
    fun releasedTrackIsReportedAndTheLastTaskShutsThePoolDown() {
        val codes = mutableListOf<Int>()
        val handle = object : Handle {}
        val observer = Observer { h, code -> assertSame(handle, h); codes.add(code) }
        var released = 0
        val releaser = Releaser { released++ }
        val main = Handler(Looper.getMainLooper())
        val executor = Executors.newSingleThreadExecutor()
        Pool.executor = executor
        Pool.refCount = 2
        fun track() = AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM)

        val track = track()
        DispatchRunnable(track, observer, main, handle, releaser, 1).run()
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        // The notice is posted to the main handler rather than delivered during run, so nothing
        // arrives until the looper is idled.
        assertTrue(codes.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0), codes)
        assertSame(executor, Pool.executor)

        val failing = object : AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024, MODE_STREAM) {
            override fun release() = throw IllegalStateException("busy")
        }
        // Although release throws out of run, the failure is still reported with code 1 and the
        // releaser still runs. The count then reaches zero, which shuts the executor down and
        // clears Pool.executor.
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(failing, observer, main, handle, releaser, 1).run() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1), codes)
        assertEquals(2, released)
        assertTrue(executor.isShutdown)
        assertNull(Pool.executor)

        Pool.refCount = 2
        // With no observer and no handle nothing is posted, yet the count still drops by one, from
        // 2 to 1.
        DispatchRunnable(track(), null, main, null, releaser, 1).run()
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        assertEquals(1, Pool.refCount)
    }

    @Test
    fun publicKeyIsReadFromTheServedJsonAndTheWaiterWakes() {
        // Port 0 lets the system pick a free port; /keys serves one JSON object, and every other
        // path serves HTML.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/keys") """{"kid-1":"KEY-ONE"}""" else "<html>").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val key = Ref.ObjectRef<String?>()
        fun fetch(url: String, id: String): Boolean {
            val lock = ReentrantLock()
            val condition = lock.newCondition()
            // The lock is taken before the worker starts, and await releases it while waiting, so
            // the worker's signal cannot come too early. Without a signal, await returns false
            // after 10 seconds.
            lock.lock()
            try {
                Thread(DispatchRunnable(URL(url), key, id, lock, condition, 2)).start()
                return condition.await(10, TimeUnit.SECONDS)
            } finally {
                lock.unlock()
            }
        }
        try {
            assertTrue(fetch("$base/keys", "kid-1"))
            assertEquals("KEY-ONE", key.element)
            // An id missing from the JSON still replaces the ref's value and wakes the waiter.
            assertTrue(fetch("$base/keys", "kid-2"))
            assertEquals("", key.element)
            key.element = "kept"
            // A body that is not JSON leaves the ref alone, but the waiter must still be woken, or
            // await would time out and return false.
            assertTrue(fetch("$base/broken", "kid-1"))
            assertEquals("kept", key.element)
        } finally {
            server.stop(0)
        }
        // With the server stopped the connection fails; the ref again keeps its value, and the
        // waiter is still signalled.
        assertTrue(fetch("$base/keys", "kid-1"))
        assertEquals("kept", key.element)
    }

    @Test
    fun authorizerAnswerFromDartLandsInTheRef() {
        val messenger = BinaryMessenger()
        val plugin = Plugin(MethodChannel(messenger, "pusher"))
        val calls = mutableListOf<Any?>()
        messenger.setMessageHandler("pusher") { message, reply -> calls.add(message); reply(listOf("auth-token")) }
        val answer = Ref.ObjectRef<Any?>()
        val semaphore = Semaphore(0)
        DispatchRunnable(plugin, "private-room", "42.7", answer, semaphore, 3).run()
        // The call goes out as method onAuthorizer, with a map of channelName and socketId.
        assertEquals(listOf(listOf("onAuthorizer", mapOf("channelName" to "private-room", "socketId" to "42.7"))), calls)
        assertEquals("auth-token", answer.element)
        // tryAcquire succeeds, which shows the answer released exactly the permit a waiter needs.
        assertTrue(semaphore.tryAcquire())

        // With no handler the answer stays null, but a permit is still released, so a waiter is
        // not left blocked.
        messenger.setMessageHandler("pusher", null)
        answer.element = null
        DispatchRunnable(plugin, "private-room", "42.7", answer, semaphore, 3).run()
        assertNull(answer.element)
        assertTrue(semaphore.tryAcquire())
    }
}
