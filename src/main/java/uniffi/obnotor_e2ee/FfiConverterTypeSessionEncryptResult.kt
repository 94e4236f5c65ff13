/*
 * Converts a SessionEncryptResult to and from a ByteBuffer as a sessionPickle string followed by a
 * message encoded through FfiConverterTypeOlmMessage.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

public object FfiConverterTypeSessionEncryptResult: FfiConverterRustBuffer<SessionEncryptResult> {
    /**
     * The string is read first, so the buffer position then sits at the start of the message bytes
     * that FfiConverterTypeOlmMessage.read consumes.
     */
    override fun read(buf: ByteBuffer): SessionEncryptResult {
        return SessionEncryptResult(
            sessionPickle = FfiConverterString.read(buf),
            message = FfiConverterTypeOlmMessage.read(buf),
        )
    }

    override fun allocationSize(value: SessionEncryptResult) = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterTypeOlmMessage.allocationSize(value.message)
    )

    override fun write(value: SessionEncryptResult, buf: ByteBuffer) {
            FfiConverterString.write(value.sessionPickle, buf)
            FfiConverterTypeOlmMessage.write(value.message, buf)
    }
}
