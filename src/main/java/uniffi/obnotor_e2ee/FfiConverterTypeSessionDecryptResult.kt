/*
 * Converts a SessionDecryptResult to and from a ByteBuffer as two strings: sessionPickle first,
 * then plaintext.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

public object FfiConverterTypeSessionDecryptResult: FfiConverterRustBuffer<SessionDecryptResult> {
    override fun read(buf: ByteBuffer): SessionDecryptResult {
        return SessionDecryptResult(
            sessionPickle = FfiConverterString.read(buf),
            plaintext = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SessionDecryptResult) = (
            FfiConverterString.allocationSize(value.sessionPickle) +
            FfiConverterString.allocationSize(value.plaintext)
    )

    override fun write(value: SessionDecryptResult, buf: ByteBuffer) {
            // The pickle is written before the plaintext to match read, which consumes the strings
            // in that order; reordering either side would mismatch the fields.
            FfiConverterString.write(value.sessionPickle, buf)
            FfiConverterString.write(value.plaintext, buf)
    }
}
