/*
 * Serializes an InboundSessionResult as three strings, the account pickle, the session pickle and
 * the plaintext, and reads them back in the same order.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeInboundSessionResult : FfiConverterRustBuffer<InboundSessionResult> {
    override fun read(buf: ByteBuffer): InboundSessionResult {
        return InboundSessionResult(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: InboundSessionResult): ULong = (
            FfiConverterString.allocationSize(value.accountPickle) +
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.plaintext)
    )

    /**
     * If these writes are reordered without changing read, read assigns the strings to the wrong
     * fields, for example returning the plaintext as a pickle.
     */
    override fun write(value: InboundSessionResult, buf: ByteBuffer) {
        FfiConverterString.write(value.accountPickle, buf)
        FfiConverterString.write(value.sessionPickle, buf)
        FfiConverterString.write(value.plaintext, buf)
    }
}
