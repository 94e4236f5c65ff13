/*
 * Converts an InboundGroupSessionResult to and from a byte buffer as the session pickle followed
 * by the session id, both as strings.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeInboundGroupSessionResult : FfiConverterRustBuffer<InboundGroupSessionResult> {
    override fun read(buf: ByteBuffer): InboundGroupSessionResult {
        return InboundGroupSessionResult(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is just the sum of the two encoded strings, since no tag or count comes before them
     * here.
     */
    override fun allocationSize(value: InboundGroupSessionResult): ULong = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.sessionId)
    )

    override fun write(value: InboundGroupSessionResult, buf: ByteBuffer) {
        FfiConverterString.write(value.sessionPickle, buf)
        FfiConverterString.write(value.sessionId, buf)
    }
}
