/*
 * Describes a JNA structure laid out as an Int length followed by a data pointer, with a ByValue
 * subtype for passing it by value.
 */
package uniffi.obnotor_e2ee

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
