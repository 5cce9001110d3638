/*
 * When run, completes the TaskCompletionSource with an AppResponse built from the app's name and
 * options. setResult throws IllegalStateException if the source has already been completed.
 */
package cache

import appinit.FirebaseAppInstance
import com.google.android.gms.tasks.TaskCompletionSource
import plugin.AppIdCache
import plugin.AppResponse

class CacheTask(
    val cache: AppIdCache,
    val app: FirebaseAppInstance,
    val task: TaskCompletionSource<AppResponse>,
    val kind: Int
) : Runnable {
    override fun run() = task.setResult(AppResponse(app.name, app.options))
}
