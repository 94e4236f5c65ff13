/*
 * Converts a GroupEncryptResult to and from a byte buffer as two strings: the session pickle and
 * then the ciphertext.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeGroupEncryptResult : FfiConverterRustBuffer<GroupEncryptResult> {
    /**
     * Fields are read by position, so the first string becomes sessionPickle and the second
     * becomes ciphertext, matching write.
     */
    override fun read(buf: ByteBuffer): GroupEncryptResult {
        return GroupEncryptResult(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GroupEncryptResult): ULong = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.ciphertext)
    )

    override fun write(value: GroupEncryptResult, buf: ByteBuffer) {
        FfiConverterString.write(value.sessionPickle, buf)
        FfiConverterString.write(value.ciphertext, buf)
    }
}
