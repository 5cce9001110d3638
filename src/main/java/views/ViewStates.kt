/*
 * Maps a view's visibility to VisibilityState; any value besides VISIBLE and INVISIBLE, GONE
 * included, maps to GONE.
 */
package views

import android.view.View
import effects.VisibilityState

object ViewStates {
    fun stateOf(view: View): VisibilityState = when (view.visibility) {
        View.VISIBLE -> VisibilityState.VISIBLE
        View.INVISIBLE -> VisibilityState.INVISIBLE
        else -> VisibilityState.GONE
    }
}
