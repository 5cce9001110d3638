package api

import messaging.BinaryMessenger
import messaging.CodecProvider

class ApiHolder(val messenger: BinaryMessenger, private val codec: CodecProvider?) {
    var ignoreCallsToDart = false

    fun getCodec(): CodecProvider? = codec
}
