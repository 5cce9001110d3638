/*
 * Runs three steps under Robolectric: WebSettings calls sent over the messenger, replies read back
 * through ChannelReplyHandler, and one accelerometer reading fed to a shake listener. Nothing is
 * asserted; each step prints what it saw.
 */
import android.hardware.Sensor
import android.webkit.WebView
import api.ApiHolder
import app.channel.ChannelReplyHandler
import channel.WebSettingsApi
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import webview.bridge.ShakeListener
import webview.bridge.WebViewUtils

// Wires the library as an app would and prints what comes back: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val messenger = BinaryMessenger()
        WebViewUtils.setUpWebSettingsHandlers(messenger, WebSettingsApi(ApiHolder(messenger, null)))
        val webView = WebView(RuntimeEnvironment.getApplication())
        val channel = "dev.flutter.pigeon.webview_flutter_android.WebSettings."
        // Each message is the [settings, value] list that WebSettingsHandler unpacks; the getter
        // below sends only [settings].
        messenger.send(channel + "setJavaScriptEnabled", listOf(webView.settings, true)) { println("setJavaScriptEnabled replied $it") }
        messenger.send(channel + "setUserAgentString", listOf(webView.settings, "Example/1.0")) { println("setUserAgentString replied $it") }
        messenger.send(channel + "getUserAgentString", listOf(webView.settings)) { println("getUserAgentString replied $it") }
        // Reads the settings directly, to show that the two setters took effect.
        println("WebView settings: javaScriptEnabled=${webView.settings.javaScriptEnabled}, userAgent=${webView.settings.userAgentString}")

        // The same handler type gets a one-item reply first, then a three-item reply in the [code,
        // message, details] shape that ApiError holds.
        ChannelReplyHandler("example.greeting", 14) { println("Dart reply read as $it") }.reply(listOf("hello from Dart"))
        ChannelReplyHandler("example.greeting", 14) { println("Dart error read as ${it.exceptionOrNull()}") }
            .reply(listOf("not-found", "no greeting", null))

        val shake = ShakeListener().apply { callback = util.ShakeCallback { println("Shake seen") } }
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The reading is (20, 10, 5) m/s², whose magnitude is the square root of 525, about 22.9.
        shake.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(20f, 10f, 5f)).build())
    }
}
