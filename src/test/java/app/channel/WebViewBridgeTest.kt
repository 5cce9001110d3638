/*
 * Tests calls in both directions between Android WebView callbacks and the Flutter side, all over
 * one BinaryMessenger. For events going out, a test registers a fake Dart handler with dart() and
 * runs a DispatchRunnable that forwards the event through the Bridge and ApiStub to the messenger.
 * It then checks the message kept in received and any failure logged under the CompletionCallback
 * tag. The reply-handler test decodes raw reply lists with no WebView at all. The settings test
 * drives the other direction, sending messages into handlers that WebViewUtils installs.
 */
package app.channel

import android.webkit.HttpAuthHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import api.ApiHolder
import channel.WebSettingsApi
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import webview.bridge.WebViewUtils

@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    /**
     * Every channel name is this prefix plus the API and method name, so dart() and the settings
     * call() must build names the same way to reach the handlers.
     */
    private val prefix = "dev.flutter.pigeon.webview_flutter_android."
    private val messenger = BinaryMessenger()
    /**
     * The stub behind the Bridge shares this holder, so setting ignoreCallsToDart later in a test
     * changes what the stub does.
     */
    private val holder = ApiHolder(messenger, null)
    private val bridge = Bridge(ApiStub(holder))
    private val view = WebView(RuntimeEnvironment.getApplication())
    private val request = mock(WebResourceRequest::class.java)
    private val received = mutableListOf<Any?>()

    // The Dart side of a WebViewClient method: keeps each message and answers it with reply.
    private fun dart(method: String, reply: Any?) =
        messenger.setMessageHandler(prefix + "WebViewClient." + method) { message, answer -> received.add(message); answer(reply) }

    /**
     * Reads back failures that reply handling logged under CompletionCallback; the cast expects
     * every throwable there to be an ApiError, so any other kind fails the test with
     * ClassCastException.
     */
    private fun callbackErrors() = ShadowLog.getLogsForTag("CompletionCallback").map { it.throwable as ApiError }

    @Test
    fun replyHandlerReadsEachCase() {
        // Runs a ChannelReplyHandler for the given case and returns what it passed to its
        // callback; the !! relies on reply() calling the callback before it returns.
        fun reply(case: Int, message: Any?): Result<Any?> {
            var result: Result<Any?>? = null
            ChannelReplyHandler("demo.channel", case) { result = it }.reply(message)
            return result!!
        }
        // Case 14 unwraps the only element of a one-item list and lets null through, case 16 turns
        // a null element into an ApiError coded null-error, and case 5 ignores the content and
        // yields Unit.
        assertEquals("text", reply(14, listOf("text")).getOrThrow())
        assertNull(reply(14, listOf(null)).getOrThrow())
        assertEquals(listOf("a", "b"), reply(16, listOf(listOf("a", "b"))).getOrThrow())
        assertEquals("null-error", (reply(16, listOf(null)).exceptionOrNull() as ApiError).code)
        assertEquals(true, reply(21, listOf(true)).getOrThrow())
        assertEquals(Unit, reply(5, listOf("ignored")).getOrThrow())
        // A three-item list is read as the code, message and details of an ApiError.
        val error = reply(21, listOf("code", "message", "details")).exceptionOrNull() as ApiError
        assertEquals(listOf("code", "message", "details"), listOf(error.code, error.message, error.details))
        // A null reply, or one that is not a list, is reported as channel-error with the channel
        // name in its message.
        for (message in listOf(null, "no list")) {
            val connection = reply(14, message).exceptionOrNull() as ApiError
            assertEquals("channel-error", connection.code)
            assertTrue(connection.message!!.contains("demo.channel"))
        }
    }

    @Test
    fun requestErrorReachesDartAndItsReplyTheCallback() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup failed"
        }
        // The fake Dart side answers with a three-item error list, which the completion path logs
        // as an ApiError with code dart-error.
        dart("onReceivedRequestError", listOf("dart-error", "failed in Dart", null))
        dispatch.DispatchRunnable(15, bridge, view, request, error).run()
        // Dart receives the bridge, view, request and error as one list, in that order.
        assertEquals(listOf(listOf(bridge, view, request, error)), received)
        assertEquals("dart-error", callbackErrors().single().code)

        // With calls to Dart switched off, the second dispatch never reaches the messenger, so
        // received keeps one entry and the callback logs ignore-calls-error instead.
        holder.ignoreCallsToDart = true
        dispatch.DispatchRunnable(15, bridge, view, request, error).run()
        assertEquals(1, received.size)
        assertEquals("ignore-calls-error", callbackErrors().last().code)
    }

    @Test
    fun httpErrorReachesDart() {
        val response = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        // A one-item list holding null is a successful reply, so nothing is logged.
        dart("onReceivedHttpError", listOf(null))
        dispatch.DispatchRunnable(16, bridge, view, request, response).run()
        assertEquals(listOf(listOf(bridge, view, request, response)), received)
        assertTrue(callbackErrors().isEmpty())
    }

    @Test
    fun httpAuthRequestReachesDart() {
        val handler = HttpAuthHandler()
        dart("onReceivedHttpAuthRequest", listOf(null))
        // The trailing 5 is not forwarded: Dart receives only the bridge, view, handler and the
        // two strings.
        R.DispatchRunnable(bridge, view, handler, "example.test", "members", 5).run()
        assertEquals(listOf(listOf(bridge, view, handler, "example.test", "members")), received)
    }

    @Test
    fun webSettingsCallsFromDartChangeTheWebView() {
        // Installs handlers that apply each incoming WebSettings message to the settings object
        // given as its first argument.
        WebViewUtils.setUpWebSettingsHandlers(messenger, WebSettingsApi(holder))
        val settings = view.settings
        val replies = mutableListOf<Any?>()
        fun call(method: String, vararg args: Any?) =
            messenger.send(prefix + "WebSettings." + method, listOf(settings, *args)) { replies.add(it) }
        val flags = listOf(
            "DomStorageEnabled", "BuiltInZoomControls", "AllowFileAccess", "AllowContentAccess", "GeolocationEnabled",
            "JavaScriptCanOpenWindowsAutomatically", "SupportMultipleWindows", "JavaScriptEnabled",
            "MediaPlaybackRequiresUserGesture", "SupportZoom", "LoadWithOverviewMode", "UseWideViewPort",
            "DisplayZoomControls"
        )
        // Setting every flag both ways shows the matching setter really ran, rather than a default
        // that happens to match; the getter is found by reflection from the same name.
        for (value in listOf(true, false)) for (flag in flags) {
            call("set$flag", value)
            assertEquals(flag, value, settings.javaClass.getMethod("get$flag").invoke(settings))
        }
        // Numbers arrive as Long, and the handler narrows 150L to the Int text zoom.
        call("setTextZoom", 150L)
        assertEquals(150, settings.textZoom)
        call("setUserAgentString", "Example/1.0")
        call("getUserAgentString")
        assertEquals(listOf("Example/1.0"), replies.last())
        // The first reply, from a setter, is a one-item list holding null.
        assertEquals(listOf(null), replies.first())

        // A string where a number is expected comes back as a three-item error list whose first
        // item names the exception class.
        call("setTextZoom", "large")
        val error = replies.last() as List<*>
        assertEquals(listOf("ClassCastException", 3), listOf(error[0], error.size))

        // Passing null removes the handlers, so the message gets a null reply and JavaScript stays
        // off.
        WebViewUtils.setUpWebSettingsHandlers(messenger, null)
        call("setJavaScriptEnabled", true)
        assertNull(replies.last())
        assertEquals(false, settings.javaScriptEnabled)
    }

    @Test
    fun apiStubKindsEndInNullPointerException() {
        val stub = ApiStub(holder)
        // Given null arguments, the stub throws NullPointerException for the auth-request dispatch
        // and for kinds 13 and 14.
        assertThrows(NullPointerException::class.java) { R.DispatchRunnable(stub, null, null, null, null, 4).run() }
        for (kind in 13..14) {
            assertThrows(NullPointerException::class.java) { dispatch.DispatchRunnable(kind, stub, null, null, null).run() }
        }
    }
}
