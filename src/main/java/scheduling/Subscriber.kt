package scheduling

typealias Subscriber = kotlinx.coroutines.CoroutineDispatcher
