/*
 * A source of one window layout flow per activity, plus a single shared MetricsCalculator
 * instance.
 */
package layout

import android.app.Activity
import kotlinx.coroutines.flow.Flow

interface LayoutInfoSource {
    fun windowLayoutFlow(activity: Activity): Flow<Any?>
}

class MetricsCalculator {
    companion object {
        @JvmField
        val instance = MetricsCalculator()
    }
}
