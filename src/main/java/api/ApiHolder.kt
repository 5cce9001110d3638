/*
 * Bundles the messenger and codec that channels are built with, plus the ignoreCallsToDart flag
 * that ApiStub checks before each send.
 */
package api

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

class ApiHolder(val messenger: BinaryMessenger, private val codec: MessageCodec<Any>?) {
    var ignoreCallsToDart = false

    fun getCodec(): MessageCodec<Any>? = codec
}
