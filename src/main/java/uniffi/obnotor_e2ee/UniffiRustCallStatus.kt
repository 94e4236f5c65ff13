package uniffi.obnotor_e2ee

import com.sun.jna.Structure

/**
 * Filled by the native side during a call: UNIFFI_CALL_SUCCESS, UNIFFI_CALL_ERROR with the lowered
 * error in error_buf, or UNIFFI_CALL_UNEXPECTED_ERROR with a message (or an empty buffer).
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == UNIFFI_CALL_SUCCESS

    fun isError(): Boolean = code == UNIFFI_CALL_ERROR

    fun isPanic(): Boolean = code == UNIFFI_CALL_UNEXPECTED_ERROR
}
