/*
 * Options and response types for setting up an app; AppIdCache keeps a single process-wide map of
 * auth domains that every instance shares.
 */
package plugin

import android.content.Context
import appinit.AppInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * Only apiKey and appId have to be given; every other field defaults to null.
 */
class FirebaseOptions(
    val apiKey: String?,
    val appId: String?,
    val databaseUrl: String? = null,
    val trackingId: String? = null,
    val messagingSenderId: String? = null,
    val storageBucket: String? = null,
    val projectId: String? = null,
    val authDomain: String? = null,
)

class AppIdCache(val context: Context) {
    companion object {
        @JvmField
        val authDomains = ConcurrentHashMap<String, String>()
    }
}

class AppResponse(val name: String, val options: AppInfo)
