/*
 * Pairs a fragment with the visibility state it is to end in.
 */
package effects

import android.app.Fragment

class PendingOperation(val fragment: Fragment, val finalState: VisibilityState)

enum class VisibilityState { VISIBLE, INVISIBLE, GONE }
