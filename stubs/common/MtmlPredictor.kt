// Stand-in for the app event predictor, whose model is downloaded from a server that can't be had
// here: each row is labelled from the words of its text feature, "other" when none tells an event.
package common

object MtmlPredictor {
    private val events = listOf(
        "purchase" to listOf("buy", "pay", "checkout"),
        "add_to_cart" to listOf("cart"),
        "complete_registration" to listOf("sign up", "register"),
    )

    /**
     * type and dense are ignored and null is never returned; the first matching event in list
     * order wins.
     */
    fun predict(type: PredictionEventType, dense: Array<FloatArray>, texts: Array<String>): Array<String>? =
        Array(texts.size) { row ->
            val text = texts[row].lowercase()
            events.firstOrNull { (_, words) -> words.any { it in text } }?.first ?: "other"
        }
}
