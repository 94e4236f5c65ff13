/*
 * Maps Kotlin UInt to and from a raw Int and reads or writes it as four bytes in the buffer's
 * current byte order.
 */
package uniffi.obnotor_e2ee

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterUInt: FfiConverter<UInt, Int> {
    /**
     * toUInt reinterprets the bits rather than range-checking, so -1 lifts to 4294967295, and
     * lower maps it back to -1.
     */
    override fun lift(value: Int): UInt {
        return value.toUInt()
    }

    override fun read(buf: ByteBuffer): UInt {
        return lift(buf.int)
    }

    override fun lower(value: UInt): Int {
        return value.toInt()
    }

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
