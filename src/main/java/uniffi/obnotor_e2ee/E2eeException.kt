package uniffi.obnotor_e2ee

/**
 * The library's declared errors; each carries one message.
 */
sealed class E2eeException: kotlin.Exception() {

    /** A pickle that does not open under the pickle key, or is no pickle of this kind. */
    class BadPickle(val v1: String) : E2eeException() {
        override val message
            get() = "v1=${ v1 }"
    }

    /** A message or blob that fails to authenticate. */
    class Decrypt(val v1: String) : E2eeException() {
        override val message
            get() = "v1=${ v1 }"
    }

    class BadInput(val v1: String) : E2eeException() {
        override val message
            get() = "v1=${ v1 }"
    }

    class Internal(val v1: String) : E2eeException() {
        override val message
            get() = "v1=${ v1 }"
    }

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<E2eeException> {
        override fun lift(error_buf: RustBuffer.ByValue): E2eeException = FfiConverterTypeE2eeError.lift(error_buf)
    }
}
