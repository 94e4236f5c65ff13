/*
 * Encodes an OlmMessage as a signed Int type followed by the body string, and decodes them in that
 * order.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeOlmMessage : FfiConverterRustBuffer<OlmMessage> {
    override fun read(buf: ByteBuffer): OlmMessage {
        return OlmMessage(
            FfiConverterInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the Int's encoded size plus the body's encoded size.
     */
    override fun allocationSize(value: OlmMessage): ULong = (
            FfiConverterInt.allocationSize(value.type) +
            FfiConverterString.allocationSize(value.body)
    )

    override fun write(value: OlmMessage, buf: ByteBuffer) {
        FfiConverterInt.write(value.type, buf)
        FfiConverterString.write(value.body, buf)
    }
}
