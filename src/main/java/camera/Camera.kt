/*
 * A one-method registrar that takes a session config, an executor and a callback, plus two empty
 * types.
 */
package camera

import callbacks.ResultCallback
import java.util.concurrent.Executor

fun interface SessionRegistrar {
    fun register(config: SessionConfig, executor: Executor, callback: ResultCallback)
}

class SessionConfig

class MethodCall
