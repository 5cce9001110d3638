/*
 * isDisabled reports whether logError, or report, which does the same thing, has already been
 * called for an object.
 */
package crash

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

// An error logged for an object, or a class, switches it off: later calls for it are ignored.
object ErrorLogger {
    /**
     * Weak keys let a switched-off object still be garbage-collected; the synchronized wrapper
     * lets several threads add and check entries at once.
     */
    private val disabled = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    fun isDisabled(o: Any): Boolean = o in disabled

    fun logError(o: Any, e: Throwable) {
        Log.e("ErrorLogger", "Error in $o, switched off", e)
        disabled.add(o)
    }

    fun report(o: Any, e: Throwable) = logError(o, e)
}
