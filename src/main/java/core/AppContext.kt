/*
 * Stores the application context rather than the one passed in, so holding it does not keep an
 * activity alive; reading it before initialize throws IllegalStateException.
 */
package core

import android.content.Context

object AppContext {
    @Volatile
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    fun getApplicationContext(): Context = checkNotNull(context) { "AppContext is not initialized" }
}
