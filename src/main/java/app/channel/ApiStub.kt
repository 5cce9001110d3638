/*
 * Each public method puts its arguments into a list, in parameter order, and sends it on a
 * BasicMessageChannel named after that method. The list is encoded with the holder's codec, and
 * the reply comes back to the caller's callback as a Result through ChannelReplyHandler.
 */
package app.channel

import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import api.ApiHolder
import io.flutter.plugin.common.BasicMessageChannel
import replies.ErrorResponder

// The WebViewClient's calls to the Dart side.
class ApiStub(val registrar: ApiHolder) {
    fun onReceivedHttpError(
        bridge: Bridge, view: WebView, request: WebResourceRequest, response: WebResourceResponse,
        callback: (Result<Any?>) -> Unit
    ) = send("onReceivedHttpError", listOf(bridge, view, request, response), callback)

    fun onReceivedHttpAuthRequest(
        bridge: Bridge, view: WebView, handler: HttpAuthHandler, host: String?, realm: String?,
        callback: (Result<Any?>) -> Unit
    ) = send("onReceivedHttpAuthRequest", listOf(bridge, view, handler, host, realm), callback)

    private fun send(method: String, args: List<Any?>, callback: (Result<Any?>) -> Unit) {
        // While the flag is set nothing is sent: the callback gets a failed Result at once,
        // holding an ApiError with code ignore-calls-error and empty details.
        if (registrar.ignoreCallsToDart) {
            ErrorResponder.sendError("ignore-calls-error", "Calls to Dart are being ignored.", "", callback)
            return
        }
        // For example, onReceivedHttpError sends on ...WebViewClient.onReceivedHttpError, so the
        // Dart side must listen on exactly that name.
        val channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method"
        BasicMessageChannel(registrar.messenger, channelName, registrar.getCodec())
            .send(args, ChannelReplyHandler(channelName, 5, callback))
    }
}
