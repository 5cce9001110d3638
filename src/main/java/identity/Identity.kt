/*
 * Returns the app's label as the package manager loads it.
 */
package identity

import android.content.Context

object Identity {
    fun getName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
