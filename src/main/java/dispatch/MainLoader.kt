package dispatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher

object MainLoader {
    val dispatcher: MainCoroutineDispatcher get() = Dispatchers.Main
}
