package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

object FfiConverterTypeE2eeError : FfiConverterRustBuffer<E2eeException> {
    /**
     * The leading Int selects the variant. The codes 1 to 4 must match what write() puts. Any
     * other value throws instead of falling back to some default error.
     */
    override fun read(buf: ByteBuffer): E2eeException = when (buf.getInt()) {
        // Every variant carries one message string, read right after the tag.
        1 -> E2eeException.BadPickle(FfiConverterString.read(buf))
        2 -> E2eeException.Decrypt(FfiConverterString.read(buf))
        3 -> E2eeException.BadInput(FfiConverterString.read(buf))
        4 -> E2eeException.Internal(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: E2eeException): ULong = when(value) {
        is E2eeException.BadPickle -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.v1)
        )
        is E2eeException.Decrypt -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.v1)
        )
        is E2eeException.BadInput -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.v1)
        )
        is E2eeException.Internal -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.v1)
        )
    }

    /**
     * Tag numbers here mirror read(). Renumbering only one side would make errors come back as the
     * wrong variant, with no failure.
     */
    override fun write(value: E2eeException, buf: ByteBuffer) {
        when(value) {
            is E2eeException.BadPickle -> {
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is E2eeException.Decrypt -> {
                buf.putInt(2)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is E2eeException.BadInput -> {
                buf.putInt(3)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is E2eeException.Internal -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
