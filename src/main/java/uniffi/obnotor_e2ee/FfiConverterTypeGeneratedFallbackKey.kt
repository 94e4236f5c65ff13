/*
 * Converts a GeneratedFallbackKey to and from a byte buffer as three strings in a fixed order:
 * pickle, key id, then key. Read takes them back in the order write puts them in, and
 * allocationSize adds up their encoded sizes.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeGeneratedFallbackKey : FfiConverterRustBuffer<GeneratedFallbackKey> {
    override fun read(buf: ByteBuffer): GeneratedFallbackKey {
        // Fields are matched by position, so the first string becomes the pickle.
        return GeneratedFallbackKey(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GeneratedFallbackKey): ULong = (
            FfiConverterString.allocationSize(value.pickle) +
            FfiConverterString.allocationSize(value.keyId) +
            FfiConverterString.allocationSize(value.key)
    )

    override fun write(value: GeneratedFallbackKey, buf: ByteBuffer) {
        FfiConverterString.write(value.pickle, buf)
        FfiConverterString.write(value.keyId, buf)
        FfiConverterString.write(value.key, buf)
    }
}
