/*
 * Runs one of several unrelated jobs, chosen by taskKind, using five untyped slots whose meaning
 * changes with each kind. Each branch casts the slots to the types it needs, so callers must fill
 * them to match. The kinds are: loading a request and dispatching the result, tearing down an
 * audio track, fetching a public key and waking a waiting thread, asking a method channel for
 * authorization, and forwarding a WebView HTTP auth request.
 */
package R

import D.Callback
import D.Lookup
import D.Request
import L.Loader
import S.Registry
import X0.Notifier
import X0.Pool
import A0.Handle
import h.Observer
import z.Releaser
import b3.PublicKeyFetcher
import m6.AuthCallback
import m6.Plugin
import app.channel.ApiStub
import app.channel.CompletionCallback
import app.channel.Bridge

import android.media.AudioTrack
import android.os.Handler
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebView

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * The slots are positional and untyped, so a value of the wrong type fails with ClassCastException
 * at the cast in run().
 */
class DispatchRunnable(
    val primary: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val quaternary: Any?,
    val quinary: Any?,
    val taskKind: Int
) : Runnable {
    override fun run() {
        when (taskKind) {
        0 -> {
            val controller = primary as Controller
            val loader = secondary as Loader
            val request = tertiary as Request?
            val lookup: Lookup = quaternary as Registry
            val callback = quinary as Callback
            // This is an identity check, so a request that is no longer the controller's current
            // one is silently dropped without loading.
            if (request === controller.current()) {
                controller.result = loader.load(request, true)
                val handler = lookup.get(Registry.H) as RequestDispatcher
                // The handler is looked up on every run, and finishLoad is only called after
                // dispatch returns.
                handler.dispatch(controller.result, callback)
                controller.finishLoad()
            }
           
        }
        1 -> {
            val track = primary as AudioTrack
            val observer = secondary as Observer?
            val mainLooperHandler = tertiary as Handler
            val messageObject = quaternary as Handle?
            val releasable = quinary as Releaser
            // The observer is told 1 when flushing or releasing the track failed, 0 otherwise
            var failed = true
            try {
                track.flush()
                track.release()
                failed = false
            } finally {
                observer?.let {
                    // If the main looper's thread has died, nothing is posted and the observer is
                    // never told the outcome.
                    val mainLooperThread = mainLooperHandler.looper.thread
                    if (mainLooperThread.isAlive) {
                        mainLooperHandler.post(Notifier(it, messageObject, if (failed) 1 else 0))
                    }
                }
                // This sits in finally, so the releaser and the shared pool count are updated even
                // when flush or release throws.
                releasable.release()
                synchronized(Pool.lock) {
                    // The last task to decrement the shared count shuts the executor down and sets
                    // it to null.
                    if (--Pool.refCount == 0) {
                        Pool.executor.shutdown()
                        Pool.executor = null
                    }
                }
            }
        }
        2 -> {
            val url = primary as URL
            @Suppress("UNCHECKED_CAST")
            val publicKey = secondary as Ref.ObjectRef<String?>
            val publicKeyId = tertiary as String
            val lock = quaternary as ReentrantLock
            val condition = quinary as Condition
            val urlConnection = url.openConnection() as HttpURLConnection
            // Errors while reading or parsing are only logged, so the waiter still wakes and
            // publicKey keeps its previous value.
            try {
                try {
                    val json = InputStreamReader(
                        urlConnection.inputStream,
                        Charsets.UTF_8
                    ).buffered().readText()
                    urlConnection.inputStream.close()
                    // optString returns an empty string when the id is absent, so a missing key
                    // gives "" rather than null.
                    publicKey.element = JSONObject(json).optString(publicKeyId)
                } catch (exception: Exception) {
                    Log.d(
                        PublicKeyFetcher::class.java.name,
                        exception.message ?: "Error getting public key"
                    )
                }
            } finally {
                urlConnection.disconnect()
                // signal requires the lock to be held, and it runs in finally so the waiting
                // thread wakes whether or not the fetch succeeded.
                lock.lock()
                try {
                    condition.signal()
                } finally {
                    lock.unlock()
                }
            }
        }
        3 -> {
            val plugin = primary as Plugin
            val channelName = secondary as String?
            val socketId = tertiary as String?
            val authResponse = quaternary as Ref.ObjectRef<*>
            val semaphore = quinary as Semaphore
            // The reply is handled later by AuthCallback, which receives the ref and the
            // semaphore; this branch neither waits nor releases.
            plugin.methodChannel.invokeMethod(
                "onAuthorizer",
                mapOf("channelName" to channelName, "socketId" to socketId),
                AuthCallback(authResponse, semaphore, plugin)
            )
        }
        4 -> {
            primary as ApiStub
            throw NullPointerException()
        }
        else -> {
            // Every taskKind other than 0 to 4 ends up here, and the bridge passes itself as the
            // first argument.
            val bridge = primary as Bridge
            val webView = secondary as WebView
            val httpAuthHandler = tertiary as HttpAuthHandler
            val host = quaternary as String?
            val realm = quinary as String?
            bridge.adapter.onReceivedHttpAuthRequest(
                bridge,
                webView,
                httpAuthHandler,
                host,
                realm,
                CompletionCallback(18)
            )
        }
    }
    }
}
