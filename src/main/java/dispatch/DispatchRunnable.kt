/*
 * Replays one deferred call chosen by the integer kind. The call may be a camera capture callback,
 * a session registration, a channel or method handler whose outcome is recorded, an app-event
 * prediction from view data, a transport event schedule, a crash-session write, an app
 * initialization that resolves a task, or a WebView error forwarded to Dart. The constructor fixes
 * the kind, a target and three untyped arguments. run() then casts each one to the type its branch
 * expects, so every kind must come with matching argument types or run() throws
 * ClassCastException. Branches share no state: each reads only its own target and arguments.
 */
package dispatch

import camera.MethodCall
import camera.SessionConfig
import camera.SessionRegistrar

import identity.Identity

import callbacks.ResultCallback

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import app.channel.ApiStub
import app.channel.Bridge
import app.channel.CompletionCallback
import app.channel.ChannelReplyHandler

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.Executor

import handling.ChannelHandler
import handling.ParamsHolder
import handling.RequestInfo
import handling.ResultSink

import org.json.JSONObject

import core.AppContext
import store.PredictionStore
import tasks.MethodHandler
import tasks.SendTask
import appinit.AppInfo
import appinit.FirebaseAppInstance
import common.MtmlPredictor
import common.PredictionEventType
import common.Preconditions
import messaging.MessageSink
import suggest.PredictionEventLogger
import suggest.PredictionFeatures
import suggest.PredictionRecorder
import plugin.AppIdCache
import plugin.AppResponse
import plugin.FirebaseOptions
import crash.ErrorLogger
import streams.StreamUtils
import persistence.SessionFileWriter
import results.MethodResult
import crash.CrashlyticsSession
import queue.QueueEntry
import completion.Completer
import events.EventPayload
import events.EventRequest
import scheduling.EventScheduler
import reporting.ErrorReporter
import cache.CacheTask
import replies.ErrorResponder
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Runs one of several deferred calls, chosen by [kind], on [target]
 * with up to three arguments.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
) : Runnable {
    override fun run() {
        // Kinds 0 to 15 each have a branch. Any other value, including a negative one, falls to
        // the else branch and is treated as an HTTP-error forward.
        when (kind) {
            0 -> {
                // The holder's callback is cast to CaptureCallback only when this runs, so a
                // holder carrying another callback type fails here and not when the runnable is
                // built.
                val h = target as CameraCaptureHolder
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                // Kind 0 needs the completed TotalCaptureResult. Kind 1 accepts the partial
                // CaptureResult given while a capture is still in progress.
                val result = thirdArg as TotalCaptureResult
                (h.callback as CameraCaptureSession.CaptureCallback).onCaptureCompleted(session, request, result)
            }
            1 -> {
                val h = target as CameraCaptureHolder
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                val result = thirdArg as CaptureResult
                (h.callback as CameraCaptureSession.CaptureCallback).onCaptureProgressed(session, request, result)
            }
            2 -> {
                val h = target as CameraCaptureHolder
                val session = firstArg as CameraCaptureSession
                val request = secondArg as CaptureRequest
                // For a failed capture the third argument is a CaptureFailure, not a result.
                val failure = thirdArg as CaptureFailure
                (h.callback as CameraCaptureSession.CaptureCallback).onCaptureFailed(session, request, failure)
            }
            // All three arguments pass through unchanged, so the registrar decides on which
            // executor the callback runs.
            3 -> {
                (target as SessionRegistrar).register(
                    firstArg as SessionConfig,
                    secondArg as Executor,
                    thirdArg as ResultCallback
                )
            }
            4 -> {
                val h = target as MethodHandler
                val args = firstArg as MethodCall
                val methodResultCallback = secondArg as Map<String?, Any?>
                val methodResult = thirdArg as MethodResult
                // A successful handle completes methodResult with null. A RuntimeException is
                // stored on methodResult instead of escaping run(), so the outcome still reaches
                // whoever waits on the result. Other Throwables are not caught here.
                try {
                    h.delegate.handle(args, methodResultCallback)
                    methodResult.set(null)
                } catch (e: RuntimeException) {
                    methodResult.setException(e)
                }
            }
            // Same steps as kind 4: the map goes to the delegate, and success or a
            // RuntimeException is recorded on the MethodResult.
            5 -> {
                val h = target as MethodHandler
                val args = firstArg as MethodCall
                val buffer = secondArg as Map<String?, Any?>
                val store = thirdArg as MethodResult
                try {
                    h.delegate.handle(args, buffer)
                    store.set(null)
                } catch (e: RuntimeException) {
                    store.setException(e)
                }
            }
            6 -> {
                val info = target as RequestInfo
                val handler = firstArg as ChannelHandler
                // Only the data field of the RequestInfo is passed on. Replying through the sink
                // is left to the handler.
                handler.handle(
                    info.data,
                    secondArg as ParamsHolder,
                    thirdArg as ResultSink
                )
            }
            7 -> {
                val viewData = target as JSONObject
                val buttonText = firstArg as String
                val owner = secondArg as PredictionEventLogger
                val pathID = thirdArg as String
                // When ErrorLogger reports this logger class as disabled, the branch returns
                // before computing any features.
                if (ErrorLogger.isDisabled(PredictionEventLogger::class.java)) return
                try {
                    // The inner catch silently drops any Exception from naming, feature extraction
                    // or prediction. Only Throwables that are not Exceptions, such as Errors,
                    // reach the outer catch and are reported.
                    try {
                        val activityName = Identity.getName(AppContext.getApplicationContext())
                        // The lowercased name feeds both the dense and the text features, so both
                        // see the same case-folded activity name.
                        val lowerActivityName = activityName.lowercase(Locale.getDefault())
                        val denseFeature = PredictionFeatures.getDenseFeatures(lowerActivityName, viewData)
                        val textFeatures = PredictionFeatures.getTextFeature(buttonText, owner.screenName, lowerActivityName)
                        // Text features are already built at this point. A null dense feature
                        // still ends the branch without a prediction or record.
                        if (denseFeature == null) return
                        // The batch holds one row, so predictions[0] is the event label for this
                        // view.
                        val predictions = MtmlPredictor.predict(PredictionEventType.MTML_APP_EVENT_PREDICTION, arrayOf(denseFeature), arrayOf(textFeatures))
                        if (predictions == null) return
                        val event = predictions[0]
                        // Every label is recorded under pathID. Only labels other than "other" are
                        // also saved with the button text and dense features.
                        PredictionRecorder.record(pathID, event)
                        if (event != "other") {
                            PredictionStore.save(event, buttonText, denseFeature)
                        }
                    } catch (ignored: Exception) {}
                } catch (e: Throwable) {
                    ErrorLogger.report(PredictionEventLogger::class.java, e)
                }
            }
            8 -> {
                val h = target as EventScheduler
                val eventRequest = firstArg as EventRequest
                val completer = secondArg as Completer
                val eventParams = thirdArg as EventPayload
                try {
                    // A backend missing from the registry completes the completer with an
                    // IllegalArgumentException instead of throwing.
                    val backend = h.backendRegistry.get(eventRequest.backendName)
                    if (backend == null) {
                        val message = "Transport backend '" + eventRequest.backendName + "' is not registered"
                        EventScheduler.LOGGER.warning(message)
                        completer.complete(IllegalArgumentException(message))
                    } else {
                        val encodedPayload = backend.encode(eventParams)
                        // Encoding runs on this thread and sending is only enqueued, so completing
                        // with null means the event was queued, not delivered.
                        h.executor.enqueue(SendTask(h, eventRequest, encodedPayload, 2))
                        completer.complete(null)
                    }
                } catch (e: Exception) {
                    EventScheduler.LOGGER.warning("Error scheduling event " + e.message)
                    completer.complete(e)
                }
            }
            9 -> {
                val h = target as CrashlyticsSession
                val sessionId = firstArg as String
                val buffer = secondArg as Map<String?, String?>
                val result = thirdArg as List<*>
                // The user id is written only when the session's reference holds one.
                if (h.userId.reference != null) {
                    h.fileWriter.writeUserId(sessionId, h.userId.reference)
                }
                // An empty map skips the key-data write entirely, so nothing is written for keys
                // in that case.
                if (!buffer.isEmpty()) {
                    h.fileWriter.writeKeyData(sessionId, buffer, false)
                }
                // The rollouts-state file is written only for a non-empty list.
                if (!result.isEmpty()) {
                    val rolloutsStateFile = h.fileWriter.fileStore.getSessionFile(sessionId, "rollouts-state")
                    if (result.isEmpty()) {
                        SessionFileWriter.discardFile(rolloutsStateFile, "Rollout state is empty for session: $sessionId")
                        return
                    }
                    // The writer is declared outside the try so the finally block can close
                    // whatever was opened, even when a later step fails.
                    var bufferedWriter: BufferedWriter? = null
                    try {
                        val rolloutsStateJSON = SessionFileWriter.serializeRollouts(result)
                        bufferedWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(rolloutsStateFile), SessionFileWriter.CHARSET))
                        bufferedWriter.write(rolloutsStateJSON)
                        bufferedWriter.flush()
                    } catch (e: Exception) {
                        Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e)
                        SessionFileWriter.deleteFile(rolloutsStateFile)
                    } finally {
                        StreamUtils.closeQuietly(bufferedWriter, "Failed to close rollouts state file.")
                    }
                }
            }
            // The sink receives a code, a message and thirdArg as untyped details, which may be
            // null.
            10 -> {
                ((target as QueueEntry).sink as MessageSink).error(
                    firstArg as String,
                    secondArg as String,
                    thirdArg
                )
            }
            11 -> {
                val reporter = target as ErrorReporter
                val code = firstArg as String
                val message = secondArg as String
                val exception = thirdArg as Exception
                // The reporter takes the exception first, then code and message, which is not the
                // order they arrive in the arguments.
                reporter.report(exception, code, message)
            }
            12 -> {
                val h = target as AppIdCache
                val firebaseOptions = firstArg as FirebaseOptions
                val app = secondArg as String
                val taskCompletionSource = thirdArg as TaskCompletionSource<AppResponse>
                // An empty API key or application id makes checkNotEmpty throw. The catch below
                // then fails the outer task with that exception.
                try {
                    val apiKey = firebaseOptions.apiKey
                    Preconditions.checkNotEmpty("ApiKey must be set.", apiKey)
                    val applicationId = firebaseOptions.appId
                    Preconditions.checkNotEmpty("ApplicationId must be set.", applicationId)
                    val appInfo = AppInfo(applicationId, apiKey, firebaseOptions.databaseUrl, firebaseOptions.trackingId, firebaseOptions.messagingSenderId, firebaseOptions.storageBucket, firebaseOptions.projectId)
                    // Looper.prepare throws if the thread already has a looper. That exception is
                    // swallowed, so the branch works on threads with or without one.
                    try {
                        Looper.prepare()
                    } catch (ignored: Exception) {}
                    val authDomain = firebaseOptions.authDomain
                    // The auth domain is cached by app name only when one is given. Without one,
                    // any earlier entry for that name stays.
                    if (authDomain != null) {
                        AppIdCache.authDomains.put(app, authDomain)
                    }
                    val firebaseApp = FirebaseAppInstance.initialize(h.context, appInfo, app)
                    val task = TaskCompletionSource<AppResponse>()
                    // Tasks.await blocks until the cache task finishes and throws when called on
                    // the main thread. A failure of the inner task is rethrown and set on the
                    // outer source, so this branch must run off the main thread.
                    FlutterFirebasePlugin.cachedThreadPool.execute(CacheTask(h, firebaseApp, task, 8))
                    taskCompletionSource.setResult(
                        Tasks.await(task.task)
                    )
                } catch (e: Exception) {
                    taskCompletionSource.setException(e)
                }
            }
            13 -> {
                // Always fails once the target type is checked.
                target as ApiStub
                throw NullPointerException()
            }
            14 -> {
                // Always fails once the target type is checked.
                target as ApiStub
                throw NullPointerException()
            }
            15 -> {
                val bridge = target as Bridge
                val view = firstArg as WebView
                val request = secondArg as WebResourceRequest
                val error = thirdArg as WebResourceError
                val callback = CompletionCallback(24)
                val holder = bridge.adapter.registrar
                // While calls to Dart are ignored, the callback gets an error reply and nothing is
                // sent on the channel.
                if (holder.ignoreCallsToDart) {
                    ErrorResponder.sendError("ignore-calls-error", "Calls to Dart are being ignored.", "", callback)
                } else {
                    val messenger = holder.messenger
                    val codec = holder.getCodec()
                    // The bridge, view, request and error go as a four-element list on the named
                    // channel. The reply handler is given the same channel name and the callback.
                    BasicMessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                        codec
                    ).send(
                        listOf(bridge, view, request, error),
                        ChannelReplyHandler(
                            "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                            5,
                            callback
                        )
                    )
                }
            }
            else -> {
                val bridge = target as Bridge
                val view = firstArg as WebView
                val request = secondArg as WebResourceRequest
                val response = thirdArg as WebResourceResponse
                // Unlike kind 15, this branch leaves sending to the adapter and only supplies a
                // fresh callback.
                val callback = CompletionCallback(19)
                bridge.adapter.onReceivedHttpError(bridge, view, request, response, callback)
            }
        }
    }
}
