package concurrency

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher

object DispatcherHolder {
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
}

object JobHandle {
    val key: CoroutineContext.Key<Job> = Job
}

typealias Shim = MainCoroutineDispatcher
