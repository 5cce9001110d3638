package codecs

import messaging.CodecProvider

class DefaultCodecProvider(val kind: Int) : CodecProvider
