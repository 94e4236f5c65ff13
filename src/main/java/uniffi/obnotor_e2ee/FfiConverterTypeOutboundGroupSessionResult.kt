/*
 * Converts an OutboundGroupSessionResult to and from a ByteBuffer as three strings in a fixed
 * order: sessionPickle, then sessionId, then sessionKey. read, allocationSize and write all walk
 * that same field order, so the byte layout written is the one read back.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

public object FfiConverterTypeOutboundGroupSessionResult: FfiConverterRustBuffer<OutboundGroupSessionResult> {
    override fun read(buf: ByteBuffer): OutboundGroupSessionResult {
        return OutboundGroupSessionResult(
            sessionPickle = FfiConverterString.read(buf),
            sessionId = FfiConverterString.read(buf),
            sessionKey = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: OutboundGroupSessionResult) = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.sessionId) +
            FfiConverterString.allocationSize(value.sessionKey)
    )

    /**
     * The write order must match the read order in read; swapping any two calls would silently
     * swap field values on the other side.
     */
    override fun write(value: OutboundGroupSessionResult, buf: ByteBuffer) {
            FfiConverterString.write(value.sessionPickle, buf)
            FfiConverterString.write(value.sessionId, buf)
            FfiConverterString.write(value.sessionKey, buf)
    }
}
