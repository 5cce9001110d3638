/*
 * checkNotEmpty returns the value, or throws IllegalArgumentException with the given message when
 * the value is null or empty.
 */
package common

enum class PredictionEventType { MTML_APP_EVENT_PREDICTION }

object Preconditions {
    fun checkNotEmpty(message: String, value: String?): String {
        require(!value.isNullOrEmpty()) { message }
        return value
    }
}
