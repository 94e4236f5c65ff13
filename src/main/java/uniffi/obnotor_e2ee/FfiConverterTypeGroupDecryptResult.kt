/*
 * Encodes a GroupDecryptResult as the session pickle, then the plaintext, then the message index
 * as an unsigned int. Decoding follows that same order.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeGroupDecryptResult : FfiConverterRustBuffer<GroupDecryptResult> {
    override fun read(buf: ByteBuffer): GroupDecryptResult {
        return GroupDecryptResult(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Adds the two encoded string sizes to the size of the UInt index, one term for each field
     * that write puts in the buffer.
     */
    override fun allocationSize(value: GroupDecryptResult): ULong = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.plaintext) +
            FfiConverterUInt.allocationSize(value.messageIndex)
    )

    override fun write(value: GroupDecryptResult, buf: ByteBuffer) {
        FfiConverterString.write(value.sessionPickle, buf)
        FfiConverterString.write(value.plaintext, buf)
        FfiConverterUInt.write(value.messageIndex, buf)
    }
}
