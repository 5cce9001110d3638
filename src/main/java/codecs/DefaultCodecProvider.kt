/*
 * A MessageCodec type that holds only an Int kind.
 */
package codecs

import io.flutter.plugin.common.MessageCodec

class DefaultCodecProvider(val kind: Int) : MessageCodec<Any>
