/*
 * Converts an OutboundSessionResult to and from a ByteBuffer as a single string field,
 * sessionPickle.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

public object FfiConverterTypeOutboundSessionResult: FfiConverterRustBuffer<OutboundSessionResult> {
    override fun read(buf: ByteBuffer): OutboundSessionResult {
        return OutboundSessionResult(
            sessionPickle = FfiConverterString.read(buf),
        )
    }

    /**
     * The size is exactly the encoded size of that one string, with no extra framing.
     */
    override fun allocationSize(value: OutboundSessionResult) = (
            FfiConverterString.allocationSize(value.sessionPickle)
    )

    override fun write(value: OutboundSessionResult, buf: ByteBuffer) {
            FfiConverterString.write(value.sessionPickle, buf)
    }
}
