/*
 * Encodes IdentityKeys as two strings, the curve25519 key first and the ed25519 key second, and
 * decodes them in that order.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeIdentityKeys : FfiConverterRustBuffer<IdentityKeys> {
    override fun read(buf: ByteBuffer): IdentityKeys {
        return IdentityKeys(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: IdentityKeys): ULong = (
            FfiConverterString.allocationSize(value.curve25519) +
            FfiConverterString.allocationSize(value.ed25519)
    )

    /**
     * Keep this order the same as in read, which assigns the strings by position.
     */
    override fun write(value: IdentityKeys, buf: ByteBuffer) {
        FfiConverterString.write(value.curve25519, buf)
        FfiConverterString.write(value.ed25519, buf)
    }
}
