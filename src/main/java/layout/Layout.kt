package layout

import android.app.Activity
import flows.FlowSource

interface LayoutInfoSource {
    fun windowLayoutFlow(activity: Activity): FlowSource
}

class MetricsCalculator {
    companion object {
        @JvmField
        val instance = MetricsCalculator()
    }
}
