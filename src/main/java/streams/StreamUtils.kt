/*
 * Closes a possibly null Closeable and logs an IOException with the message instead of throwing
 * it; other exceptions still propagate.
 */
package streams

import android.util.Log
import java.io.Closeable
import java.io.IOException

object StreamUtils {
    fun closeQuietly(closeable: Closeable?, message: String) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.e("StreamUtils", message, e)
        }
    }
}
