/*
 * Converts GeneratedOneTimeKeys to and from a byte buffer as a pickle string followed by a
 * string-to-string map of one-time keys.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeGeneratedOneTimeKeys : FfiConverterRustBuffer<GeneratedOneTimeKeys> {
    override fun read(buf: ByteBuffer): GeneratedOneTimeKeys {
        return GeneratedOneTimeKeys(
            FfiConverterString.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: GeneratedOneTimeKeys): ULong = (
            FfiConverterString.allocationSize(value.pickle) +
            FfiConverterMapStringString.allocationSize(value.oneTimeKeys)
    )

    /**
     * The map goes after the pickle, so read has to take the string first. Changing the order on
     * only one side would misread the buffer.
     */
    override fun write(value: GeneratedOneTimeKeys, buf: ByteBuffer) {
        FfiConverterString.write(value.pickle, buf)
        FfiConverterMapStringString.write(value.oneTimeKeys, buf)
    }
}
