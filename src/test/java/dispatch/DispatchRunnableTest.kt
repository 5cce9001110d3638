/*
 * Exercises DispatchRunnable, which chooses by its first integer what to do with the up to four
 * arguments that follow, and does it in run(). The cases covered are camera capture callbacks,
 * session registration, method handlers that complete a MethodResult, and a button-click
 * prediction that is recorded and stored. The others are event scheduling through an encoder
 * backend, session state written to files, error sinks, and starting a Firebase app on a
 * background thread. Each test builds real or mocked collaborators, runs the runnable and checks
 * their recorded effects.
 */
package dispatch

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import appinit.FirebaseAppInstance
import callbacks.ResultCallback
import camera.MethodCall
import camera.SessionConfig
import camera.SessionRegistrar
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import completion.Completer
import core.AppContext
import crash.CrashlyticsSession
import crash.ErrorLogger
import encoding.EventEncoder
import events.EventPayload
import events.EventRequest
import executors.ExecutorQueue
import handling.ChannelHandler
import handling.ParamsHolder
import handling.RequestInfo
import handling.ResultSink
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicMarkableReference
import messaging.MessageSink
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.FileStore
import persistence.SessionFileWriter
import plugin.AppIdCache
import plugin.AppResponse
import plugin.FirebaseOptions
import queue.QueueEntry
import reporting.ErrorReporter
import results.MethodResult
import scheduling.EventScheduler
import store.PredictionStore
import suggest.PredictionEventLogger
import suggest.PredictionRecorder
import tasks.MethodHandler

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    @Test
    fun captureEventsReachTheHoldersCallback() {
        val callback = mock(CameraCaptureSession.CaptureCallback::class.java)
        val session = mock(CameraCaptureSession::class.java)
        val request = mock(CaptureRequest::class.java)
        val total = mock(TotalCaptureResult::class.java)
        val partial = mock(CaptureResult::class.java)
        val failure = mock(CaptureFailure::class.java)
        val holder = CameraCaptureHolder(callback)
        // Kinds 0, 1 and 2 pass the session, request and result to onCaptureCompleted,
        // onCaptureProgressed and onCaptureFailed of the held callback.
        DispatchRunnable(0, holder, session, request, total).run()
        DispatchRunnable(1, holder, session, request, partial).run()
        DispatchRunnable(2, holder, session, request, failure).run()
        verify(callback).onCaptureCompleted(session, request, total)
        verify(callback).onCaptureProgressed(session, request, partial)
        verify(callback).onCaptureFailed(session, request, failure)
    }

    @Test
    fun sessionConfigIsRegisteredAndRequestDataReachesItsHandler() {
        val config = SessionConfig()
        val executor = Executor { it.run() }
        val callback = ResultCallback()
        var registered: List<Any>? = null
        // Kind 3 hands the config, executor and callback to the registrar, in that order.
        DispatchRunnable(3, SessionRegistrar { c, e, cb -> registered = listOf(c, e, cb) }, config, executor, callback).run()
        assertEquals(listOf(config, executor, callback), registered)

        val params = ParamsHolder()
        val sink = ResultSink()
        var handled: List<Any?>? = null
        // Kind 6 passes the RequestInfo's payload, not the RequestInfo itself, followed by the
        // params and sink.
        DispatchRunnable(6, RequestInfo("payload"), ChannelHandler { d, p, s -> handled = listOf(d, p, s) }, params, sink).run()
        assertEquals(listOf("payload", params, sink), handled)
    }

    @Test
    fun methodHandlersSetTheResultOrTheError() {
        val call = MethodCall()
        val args = mapOf<String?, Any?>("zoom" to 2)
        var handled: List<Any>? = null
        val done = MethodResult()
        // Kind 4 runs the handler, then completes the result with null.
        DispatchRunnable(4, MethodHandler { c, a -> handled = listOf(c, a) }, call, args, done).run()
        assertEquals(listOf(call, args), handled)
        assertTrue(done.isDone)
        assertNull(done.get())

        val error = IllegalStateException("camera closed")
        val failed = MethodResult()
        // Kind 5 completes the result with whatever the handler throws, so get() wraps that same
        // exception in an ExecutionException.
        DispatchRunnable(5, MethodHandler { _, _ -> throw error }, call, args, failed).run()
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
    }

    @Test
    fun buttonClickIsPredictedRecordedAndSaved() {
        // The prediction path needs the application context set before it runs.
        AppContext.initialize(RuntimeEnvironment.getApplication())
        val logger = PredictionEventLogger("HomeScreen")
        val viewTree = JSONObject("""{"view":[{"text":"Buy now","childviews":[{"text":"Sale"}]}]}""")
        // Kind 7 predicts an event for the clicked text within the view tree and records it under
        // the path; a purchase prediction is also stored along with the text and features.
        DispatchRunnable(7, viewTree, "Buy now", logger, "path/1").run()
        assertEquals("purchase", PredictionRecorder.predictions["path/1"])
        val saved = PredictionStore.entries.single()
        assertEquals(listOf("purchase", "Buy now"), listOf(saved.event, saved.text))
        assertArrayEquals(floatArrayOf(2f, 11f), saved.features.copyOf(2), 0f)

        // A click predicted as other is recorded but not stored, so the store still has one entry.
        DispatchRunnable(7, viewTree, "Help", logger, "path/2").run()
        assertEquals("other", PredictionRecorder.predictions["path/2"])
        assertEquals(1, PredictionStore.entries.size)

        // With an empty view tree nothing is recorded.
        DispatchRunnable(7, JSONObject("{}"), "Buy now", logger, "path/3").run()
        assertFalse(PredictionRecorder.predictions.containsKey("path/3"))

        // Once an error has been logged for PredictionEventLogger, later clicks are no longer
        // recorded.
        ErrorLogger.logError(PredictionEventLogger::class.java, RuntimeException("switched off"))
        DispatchRunnable(7, viewTree, "Buy now", logger, "path/4").run()
        assertFalse(PredictionRecorder.predictions.containsKey("path/4"))
    }

    @Test
    fun eventIsEncodedAndSentThroughTheRequestsBackend() {
        val broken = EventPayload()
        val sent = mutableListOf<Any?>()
        val encoder = object : EventEncoder {
            // The encoder fails only for the broken payload, so one object covers both outcomes of
            // encoding.
            override fun encode(payload: EventPayload) = if (payload === broken) throw IOException("cannot encode") else "encoded"
            override fun send(encoded: Any?) {
                sent.add(encoded)
            }
        }
        val queued = mutableListOf<Runnable>()
        // The backend is looked up in this map by the request's name; the executor only queues
        // sends, so the test decides when they run.
        val scheduler = EventScheduler(mapOf("cct" to encoder), ExecutorQueue(Executor { queued.add(it) }))
        val completions = mutableListOf<Exception?>()
        val completer = Completer { completions.add(it) }
        // Kind 8 encodes on the calling thread and reports success to the completer at once,
        // before the queued send runs.
        DispatchRunnable(8, scheduler, EventRequest("cct"), completer, EventPayload()).run()
        assertEquals(listOf<Exception?>(null), completions)
        queued.single().run()
        assertEquals(listOf<Any?>("encoded"), sent)

        // An unknown backend name completes with IllegalArgumentException and an encoding failure
        // with the IOException itself; neither queues a send.
        DispatchRunnable(8, scheduler, EventRequest("missing"), completer, EventPayload()).run()
        assertTrue(completions.last() is IllegalArgumentException)
        DispatchRunnable(8, scheduler, EventRequest("cct"), completer, broken).run()
        assertTrue(completions.last() is IOException)
        assertEquals(1, queued.size)
    }

    @Test
    fun sessionStateIsWrittenAsFilesOfTheSession() {
        // Files go under a temporary root, in one directory per session id.
        val root = Files.createTempDirectory("sessions").toFile()
        val writer = SessionFileWriter(FileStore(root))
        val session = CrashlyticsSession(AtomicMarkableReference("user-7", false), writer)
        // Kind 9 writes the user id, the keys and the rollouts state as JSON into separate files
        // in the session's directory.
        DispatchRunnable(9, session, "s1", mapOf<String?, String?>("level" to "3"), listOf(mapOf("rolloutId" to "r1"))).run()
        val dir = File(root, "s1")
        assertEquals("user-7", JSONObject(File(dir, "user-data").readText()).getString("userId"))
        assertEquals("3", JSONObject(File(dir, "keys").readText()).getString("level"))
        val rollouts = JSONObject(File(dir, "rollouts-state").readText()).getJSONArray("rolloutsState")
        assertEquals("r1", rollouts.getJSONObject(0).getString("rolloutId"))

        // With no user id, no keys and no rollouts, nothing is written and the session directory
        // is never created.
        val anonymous = CrashlyticsSession(AtomicMarkableReference(null, false), writer)
        DispatchRunnable(9, anonymous, "s2", emptyMap<String?, String?>(), emptyList<Any>()).run()
        assertFalse(File(root, "s2").exists())
    }

    @Test
    fun errorsReachTheSinkAndTheReporter() {
        var got: List<Any?>? = null
        // Kind 10 passes the code, message and details to the entry's sink; kind 11 passes the
        // exception first, then the code and message.
        DispatchRunnable(10, QueueEntry(MessageSink { c, m, d -> got = listOf(c, m, d) }), "E1", "failed", 42).run()
        assertEquals(listOf("E1", "failed", 42), got)
        val exception = Exception("boom")
        DispatchRunnable(11, ErrorReporter { e, c, m -> got = listOf(e, c, m) }, "E2", "lost", exception).run()
        assertEquals(listOf(exception, "E2", "lost"), got)
    }

    @Test
    fun appStartsUnderItsNameOnlyWithApiKeyAndAppId() {
        val cache = AppIdCache(RuntimeEnvironment.getApplication())
        fun start(options: FirebaseOptions, name: String): Task<AppResponse> {
            val source = TaskCompletionSource<AppResponse>()
            // Kind 12 runs on its own thread and completes the task source, so the task is read
            // only after join.
            Thread(DispatchRunnable(12, cache, options, name, source)).apply { start(); join() }
            return source.task
        }
        // The response carries the name and the api key, application id and project id; the
        // registered app uses the same options object, and the auth domain is cached by app name.
        val response = start(FirebaseOptions("key-1", "1:app", projectId = "demo", authDomain = "demo.example"), "secondary").result
        assertEquals(listOf("secondary", "key-1", "1:app", "demo"),
            listOf(response.name, response.options.apiKey, response.options.applicationId, response.options.projectId))
        assertSame(response.options, FirebaseAppInstance.apps["secondary"]!!.options)
        assertEquals("demo.example", AppIdCache.authDomains["secondary"])

        // A null api key or an empty application id fails the task with that message, and no app
        // is registered under either name.
        assertEquals("ApiKey must be set.", start(FirebaseOptions(null, "1:app"), "no-key").exception!!.message)
        assertEquals("ApplicationId must be set.", start(FirebaseOptions("key-1", ""), "no-id").exception!!.message)
        assertFalse(FirebaseAppInstance.apps.containsKey("no-key") || FirebaseAppInstance.apps.containsKey("no-id"))
    }
}
