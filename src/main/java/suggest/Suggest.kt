/*
 * Builds the text and numeric features for a prediction, and keeps the latest event recorded for
 * each path id.
 */
package suggest

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PredictionEventLogger(val screenName: String)

object PredictionFeatures {
    /**
     * Buy, Cart, Shop becomes buy | cart, shop; Kotlin's lowercase does not depend on the device
     * locale.
     */
    fun getTextFeature(buttonText: String, screenName: String, appName: String): String =
        "$buttonText | $screenName, $appName".lowercase()

    // [number of views, characters of their text, length of the app name], or null without a view.
    fun getDenseFeatures(appName: String, viewTree: JSONObject): FloatArray? {
        val views = viewTree.optJSONArray("view") ?: return null
        var count = 0
        var textLength = 0
        fun visit(array: JSONArray) {
            for (i in 0 until array.length()) {
                val view = array.getJSONObject(i)
                count++
                textLength += view.optString("text").length
                // Child views are visited depth first and counted too, so [{text:Ok,
                // childviews:[{text:Go}]}] with app Shop gives [2, 4, 4]; a view without text adds
                // 0 characters.
                view.optJSONArray("childviews")?.let(::visit)
            }
        }
        visit(views)
        return floatArrayOf(count.toFloat(), textLength.toFloat(), appName.length.toFloat())
    }
}

object PredictionRecorder {
    val predictions = ConcurrentHashMap<String, String>()

    /**
     * A later record for the same pathID replaces the earlier event.
     */
    fun record(pathID: String, event: String) {
        predictions[pathID] = event
    }
}
