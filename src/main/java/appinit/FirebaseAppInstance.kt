/*
 * Builds app instances from an AppInfo and keeps each one, under its name, in a process-wide
 * ConcurrentHashMap that all threads can read.
 */
package appinit

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class AppInfo(
    val applicationId: String?,
    val apiKey: String?,
    val databaseUrl: String?,
    val trackingId: String?,
    val messagingSenderId: String?,
    val storageBucket: String?,
    val projectId: String?,
)

class FirebaseAppInstance(val context: Context, val name: String, val options: AppInfo) {
    companion object {
        @JvmField
        val apps = ConcurrentHashMap<String, FirebaseAppInstance>()

        /**
         * A second call with the same name replaces the earlier entry in apps; the new instance is
         * the one returned.
         */
        fun initialize(context: Context, info: AppInfo, name: String): FirebaseAppInstance =
            FirebaseAppInstance(context, name, info).also { apps[name] = it }
    }
}
