/*
 * WebSettingsApi forwards each call straight to android.webkit.WebSettings. WebSettingsHandler is
 * the channel side: each instance serves one method, and its index picks which WebSettingsApi call
 * a message turns into. A message arrives as a list, is unpacked and cast, and runs the call; the
 * value, or the error it threw, goes back on the same Reply.
 */
package channel

import android.webkit.WebSettings
import api.ApiHolder
import io.flutter.plugin.common.BasicMessageChannel

class WebSettingsApi(val apiHolder: ApiHolder) {
    fun setDomStorageEnabled(settings: WebSettings, flag: Boolean) = settings.setDomStorageEnabled(flag)
    fun setBuiltInZoomControls(settings: WebSettings, enabled: Boolean) = settings.setBuiltInZoomControls(enabled)
    fun setAllowFileAccess(settings: WebSettings, enabled: Boolean) = settings.setAllowFileAccess(enabled)
    fun setAllowContentAccess(settings: WebSettings, enabled: Boolean) = settings.setAllowContentAccess(enabled)
    fun setGeolocationEnabled(settings: WebSettings, enabled: Boolean) = settings.setGeolocationEnabled(enabled)
    /**
     * toInt keeps only the low 32 bits, so a Long outside the Int range wraps: 4294967396 becomes
     * 100.
     */
    fun setTextZoom(settings: WebSettings, textZoom: Long) = settings.setTextZoom(textZoom.toInt())
    /**
     * The one method that returns a value; every setter returns Unit.
     */
    fun getUserAgentString(settings: WebSettings): String = settings.userAgentString
    fun setJavaScriptCanOpenWindowsAutomatically(settings: WebSettings, flag: Boolean) =
        settings.setJavaScriptCanOpenWindowsAutomatically(flag)
    fun setSupportMultipleWindows(settings: WebSettings, support: Boolean) = settings.setSupportMultipleWindows(support)
    fun setJavaScriptEnabled(settings: WebSettings, flag: Boolean) = settings.setJavaScriptEnabled(flag)
    fun setUserAgentString(settings: WebSettings, userAgentString: String?) = settings.setUserAgentString(userAgentString)
    fun setMediaPlaybackRequiresUserGesture(settings: WebSettings, require: Boolean) =
        settings.setMediaPlaybackRequiresUserGesture(require)
    fun setSupportZoom(settings: WebSettings, support: Boolean) = settings.setSupportZoom(support)
    fun setLoadWithOverviewMode(settings: WebSettings, overview: Boolean) = settings.setLoadWithOverviewMode(overview)
    fun setUseWideViewPort(settings: WebSettings, use: Boolean) = settings.setUseWideViewPort(use)
    fun setDisplayZoomControls(settings: WebSettings, enabled: Boolean) = settings.setDisplayZoomControls(enabled)
}

// Takes [settings, value] from the Dart side and replies [result], or [code, message, details]
// when the call throws.
class WebSettingsHandler(val api: WebSettingsApi, val index: Int) : BasicMessageChannel.MessageHandler<Any> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        // Setters return Unit, which takeIf turns into null, so a setter replies [null] and the
        // getter replies [userAgent].
        reply.reply(try {
            // A null message, or one that is not a list, throws here, and the catch below turns it
            // into the error reply.
            val args = message as List<*>
            val settings = args[0] as WebSettings
            // getOrNull lets [settings] alone, as the getter sends it, through without an index
            // error; value is then null.
            val value = args.getOrNull(1)
            // Indexes 0 to 14 pick methods in this order; any other index, 15 or -1 alike, falls
            // through to setDisplayZoomControls.
            listOf(when (index) {
                // A missing value, or one that is not a Boolean, makes this cast throw: [settings]
                // alone gives a NullPointerException.
                0 -> api.setDomStorageEnabled(settings, value as Boolean)
                1 -> api.setBuiltInZoomControls(settings, value as Boolean)
                2 -> api.setAllowFileAccess(settings, value as Boolean)
                3 -> api.setAllowContentAccess(settings, value as Boolean)
                4 -> api.setGeolocationEnabled(settings, value as Boolean)
                // Number accepts either an Int or a Long from the codec; 120 as an Int becomes
                // 120L.
                5 -> api.setTextZoom(settings, (value as Number).toLong())
                6 -> api.getUserAgentString(settings)
                7 -> api.setJavaScriptCanOpenWindowsAutomatically(settings, value as Boolean)
                8 -> api.setSupportMultipleWindows(settings, value as Boolean)
                9 -> api.setJavaScriptEnabled(settings, value as Boolean)
                // The cast is nullable, so [settings, null] passes null to the setter.
                10 -> api.setUserAgentString(settings, value as String?)
                11 -> api.setMediaPlaybackRequiresUserGesture(settings, value as Boolean)
                12 -> api.setSupportZoom(settings, value as Boolean)
                13 -> api.setLoadWithOverviewMode(settings, value as Boolean)
                14 -> api.setUseWideViewPort(settings, value as Boolean)
                else -> api.setDisplayZoomControls(settings, value as Boolean)
            }.takeIf { it != Unit })
        } catch (e: Throwable) {
            // For index 0 with [settings, "yes"], the reply is [ClassCastException, the
            // exception's toString, "Cause: null"].
            listOf(e.javaClass.simpleName, e.toString(), "Cause: ${e.cause}")
        })
    }
}
