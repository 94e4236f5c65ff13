package uniffi.obnotor_e2ee

/**
 * A panic or an unexpected status from the native library.
 */
class InternalException(message: String) : kotlin.Exception(message)
