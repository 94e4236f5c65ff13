/*
 * Kotlin bindings, built on JNA, for the native "obnotor_e2ee" library's account, session,
 * group-session, AEAD, Argon2id, signing and random-byte functions. Each public function lowers
 * its arguments into RustBuffers or Ints and hands them to the matching export on
 * UniffiLib.INSTANCE, together with a fresh call status. The status is checked before the result
 * is lifted back into a Kotlin value, so an error status always becomes an exception and never a
 * half-read result. The first use of INSTANCE loads the library and rejects it if its contract
 * version or any function checksum differs from what these bindings expect. The
 * uniffiTraitInterfaceCall helpers work in the other direction: they run Kotlin code and write its
 * outcome into a status for the native side.
 */
package uniffi.obnotor_e2ee

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

/**
 * Codes stored in a call status. The uniffiTraitInterfaceCall helpers below write 1 for an
 * exception of the expected error type and 2 for any other exception; 0 marks success.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/**
 * Lowers the pickle string into a RustBuffer and calls the native export. uniffiRustCallWithError
 * checks the status before returning, so FfiConverterTypeGeneratedFallbackKey.lift only runs on a
 * successful call. An error status is turned into an exception by E2eeException.ErrorHandler.
 */
fun `accountGenerateFallbackKey`(`pickle`: String): GeneratedFallbackKey {
    return FfiConverterTypeGeneratedFallbackKey.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_account_generate_fallback_key(
                FfiConverterString.lower(`pickle`),uniffiRustCallStatus)
        })
}


/**
 * The count is a kotlin.UInt. FfiConverterUInt lowers it to the plain Int that the native
 * signature declares, because JNA has no unsigned types.
 */
fun `accountGenerateOneTimeKeys`(`pickle`: String, `count`: kotlin.UInt): GeneratedOneTimeKeys {
    return FfiConverterTypeGeneratedOneTimeKeys.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_account_generate_one_time_keys(
                FfiConverterString.lower(`pickle`),
                FfiConverterUInt.lower(`count`),uniffiRustCallStatus)
        })
}


/**
 * Takes the same pickle input as the other account functions. The native buffer is lifted into an
 * IdentityKeys record only after the status shows success.
 */
fun `accountIdentityKeys`(`pickle`: String): IdentityKeys {
    return FfiConverterTypeIdentityKeys.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_account_identity_keys(
                FfiConverterString.lower(`pickle`),uniffiRustCallStatus)
        })
}


/**
 * Returns whatever String the library produces from the pickle. This binding neither reads nor
 * changes the pickle; any new state comes back only through the returned value.
 */
fun `accountMarkKeysAsPublished`(`pickle`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_account_mark_keys_as_published(
                FfiConverterString.lower(`pickle`),uniffiRustCallStatus)
        })
}


/**
 * Both the pickle and the message are lowered into separate RustBuffers, in parameter order,
 * before the call.
 */
fun `accountSign`(`pickle`: String, `message`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_account_sign(
                FfiConverterString.lower(`pickle`),
                FfiConverterString.lower(`message`),uniffiRustCallStatus)
        })
}


/**
 * Key, blob and result all cross the boundary as Strings. The names suggest base64, but any
 * decoding or validation happens in the library, and a failure there reaches the caller as an
 * exception from E2eeException.ErrorHandler.
 */
fun `aeadDecrypt`(`keyB64`: String, `blobB64`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_aead_decrypt(
                FfiConverterString.lower(`keyB64`),
                FfiConverterString.lower(`blobB64`),uniffiRustCallStatus)
        })
}


/**
 * Mirrors aeadDecrypt: two String inputs and one String output, all carried in RustBuffers.
 */
fun `aeadEncrypt`(`keyB64`: String, `plaintextB64`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_aead_encrypt(
                FfiConverterString.lower(`keyB64`),
                FfiConverterString.lower(`plaintextB64`),uniffiRustCallStatus)
        })
}


/**
 * keyLen is lowered from UInt to Int in the same way as count in accountGenerateOneTimeKeys. The
 * passphrase and salt are lowered as plain Strings.
 */
fun `argon2id`(`passphrase`: String, `saltB64`: String, `keyLen`: kotlin.UInt): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_argon2id(
                FfiConverterString.lower(`passphrase`),
                FfiConverterString.lower(`saltB64`),
                FfiConverterUInt.lower(`keyLen`),uniffiRustCallStatus)
        })
}


/**
 * Takes no input. Unlike the pickle-based functions, it passes an error status to
 * UniffiNullRustCallStatusErrorHandler instead of E2eeException.ErrorHandler.
 */
fun `createAccount`(): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_create_account(uniffiRustCallStatus)
        })
}


/**
 * The session key string is lowered and the reply is lifted into an InboundGroupSessionResult.
 * importInboundGroupSession returns the same result type.
 */
fun `createInboundGroupSession`(`sessionKey`: String): InboundGroupSessionResult {
    return FfiConverterTypeInboundGroupSessionResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_create_inbound_group_session(
                FfiConverterString.lower(`sessionKey`),uniffiRustCallStatus)
        })
}


/**
 * The message is an OlmMessage record, lowered into a single RustBuffer by
 * FfiConverterTypeOlmMessage alongside the two String arguments.
 */
fun `createInboundSession`(`accountPickle`: String, `theirIdentityKey`: String, `message`: OlmMessage): InboundSessionResult {
    return FfiConverterTypeInboundSessionResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_create_inbound_session(
                FfiConverterString.lower(`accountPickle`),
                FfiConverterString.lower(`theirIdentityKey`),
                FfiConverterTypeOlmMessage.lower(`message`),uniffiRustCallStatus)
        })
}


/**
 * Takes no input and, like createAccount, routes an error status through
 * UniffiNullRustCallStatusErrorHandler.
 */
fun `createOutboundGroupSession`(): OutboundGroupSessionResult {
    return FfiConverterTypeOutboundGroupSessionResult.lift(
        uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_create_outbound_group_session(uniffiRustCallStatus)
        })
}


/**
 * All three inputs are Strings, lowered in parameter order. The result is lifted into an
 * OutboundSessionResult.
 */
fun `createOutboundSession`(`accountPickle`: String, `theirIdentityKey`: String, `theirOneTimeKey`: String): OutboundSessionResult {
    return FfiConverterTypeOutboundSessionResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_create_outbound_session(
                FfiConverterString.lower(`accountPickle`),
                FfiConverterString.lower(`theirIdentityKey`),
                FfiConverterString.lower(`theirOneTimeKey`),uniffiRustCallStatus)
        })
}


/**
 * The native export returns a Byte (see its declaration in UniffiLib), and
 * FfiConverterBoolean.lift turns it into a Boolean. An error status goes to
 * UniffiNullRustCallStatusErrorHandler, not E2eeException.
 */
fun `ed25519Verify`(`key`: String, `message`: String, `signature`: String): kotlin.Boolean {
    return FfiConverterBoolean.lift(
        uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_ed25519_verify(
                FfiConverterString.lower(`key`),
                FfiConverterString.lower(`message`),
                FfiConverterString.lower(`signature`),uniffiRustCallStatus)
        })
}


/**
 * Takes a session pickle and returns the library's String. importInboundGroupSession accepts a
 * String and produces an InboundGroupSessionResult.
 */
fun `exportInboundGroupSession`(`sessionPickle`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_export_inbound_group_session(
                FfiConverterString.lower(`sessionPickle`),uniffiRustCallStatus)
        })
}


/**
 * Takes the session pickle and ciphertext as Strings. The reply is lifted into a
 * GroupDecryptResult record, not a bare String.
 */
fun `groupDecrypt`(`sessionPickle`: String, `ciphertext`: String): GroupDecryptResult {
    return FfiConverterTypeGroupDecryptResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_group_decrypt(
                FfiConverterString.lower(`sessionPickle`),
                FfiConverterString.lower(`ciphertext`),uniffiRustCallStatus)
        })
}


/**
 * Counterpart of groupDecrypt. The reply is lifted into a GroupEncryptResult.
 */
fun `groupEncrypt`(`sessionPickle`: String, `plaintext`: String): GroupEncryptResult {
    return FfiConverterTypeGroupEncryptResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_group_encrypt(
                FfiConverterString.lower(`sessionPickle`),
                FfiConverterString.lower(`plaintext`),uniffiRustCallStatus)
        })
}


/**
 * Lifts into the same InboundGroupSessionResult type as createInboundGroupSession, so callers can
 * handle both results the same way.
 */
fun `importInboundGroupSession`(`exported`: String): InboundGroupSessionResult {
    return FfiConverterTypeInboundGroupSessionResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_import_inbound_group_session(
                FfiConverterString.lower(`exported`),uniffiRustCallStatus)
        })
}


/**
 * n is lowered from UInt to Int like the other counts. The bytes come back encoded in a String,
 * and an error status goes to UniffiNullRustCallStatusErrorHandler.
 */
fun `randomBytes`(`n`: kotlin.UInt): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_random_bytes(
                FfiConverterUInt.lower(`n`),uniffiRustCallStatus)
        })
}


/**
 * Uses the same OlmMessage lowering as createInboundSession. The reply is lifted into a
 * SessionDecryptResult.
 */
fun `sessionDecrypt`(`sessionPickle`: String, `message`: OlmMessage): SessionDecryptResult {
    return FfiConverterTypeSessionDecryptResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_session_decrypt(
                FfiConverterString.lower(`sessionPickle`),
                FfiConverterTypeOlmMessage.lower(`message`),uniffiRustCallStatus)
        })
}


/**
 * Takes the session pickle and plaintext as Strings. The reply is lifted into a
 * SessionEncryptResult.
 */
fun `sessionEncrypt`(`sessionPickle`: String, `plaintext`: String): SessionEncryptResult {
    return FfiConverterTypeSessionEncryptResult.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_session_encrypt(
                FfiConverterString.lower(`sessionPickle`),
                FfiConverterString.lower(`plaintext`),uniffiRustCallStatus)
        })
}


/**
 * Returns the library's String for the given session pickle.
 */
fun `sessionId`(`sessionPickle`: String): String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
            UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_session_id(
                FfiConverterString.lower(`sessionPickle`),uniffiRustCallStatus)
        })
}


/**
 * Has no return value; the native export returns Unit. The call only matters for its effect in the
 * library, and an error status still throws through E2eeException.ErrorHandler.
 */
fun `setPickleKey`(`keyB64`: String) {
            uniffiRustCallWithError(E2eeException.ErrorHandler) { uniffiRustCallStatus ->
    UniffiLib.INSTANCE.uniffi_obnotor_e2ee_fn_func_set_pickle_key(
        FfiConverterString.lower(`keyB64`),uniffiRustCallStatus)
}
    }


/**
 * Runs once, from UniffiLib.INSTANCE's initializer, before any exported function can be called.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Must equal the value the loaded library reports. Any difference throws, which stops INSTANCE
    // from being set.
    val bindings_contract_version = 26
    val scaffolding_contract_version = lib.ffi_obnotor_e2ee_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Compares each of the 23 exported functions' checksums with the value these bindings were built
 * against. The first mismatch throws, and INSTANCE initialization fails with it.
 */
@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    if (lib.uniffi_obnotor_e2ee_checksum_func_account_generate_fallback_key() != 64924.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_account_generate_one_time_keys() != 65003.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_account_identity_keys() != 37312.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_account_mark_keys_as_published() != 61814.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_account_sign() != 52506.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_aead_decrypt() != 38132.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_aead_encrypt() != 32979.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_argon2id() != 52860.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_create_account() != 24663.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_create_inbound_group_session() != 24454.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_create_inbound_session() != 50924.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_create_outbound_group_session() != 45747.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_create_outbound_session() != 2297.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_ed25519_verify() != 59501.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_export_inbound_group_session() != 33037.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_group_decrypt() != 12340.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_group_encrypt() != 6720.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_import_inbound_group_session() != 45972.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_random_bytes() != 59943.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_session_decrypt() != 32083.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_session_encrypt() != 38984.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_session_id() != 46699.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_obnotor_e2ee_checksum_func_set_pickle_key() != 35960.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Runs the block on the receiver and destroys it afterwards; errors from destroy are ignored.
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // The block's value is the value of the whole try expression, so use returns whatever the
        // block returns.
        block(this)
    } finally {
        // The nested try means an exception from destroy cannot replace the block's result or its
        // exception.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

@Synchronized
internal fun findLibraryName(componentName: String): String {
    // Setting the system property uniffi.component.<componentName>.libraryOverride replaces the
    // default library name. Without it, "obnotor_e2ee" is used.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // loadIndirect passes the component name "obnotor_e2ee", so the property checked is
    // uniffi.component.obnotor_e2ee.libraryOverride.
    return libOverride ?: "obnotor_e2ee"
}

/**
 * reified Lib lets the interface class reach JNA without the caller passing it explicitly.
 */
private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // JNA's Native.load maps the plain name to the platform's library file and binds every method
    // of Lib to the export of the same name.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

// Turns a non-successful call status into the matching exception.
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // A successful call returns with no exception, and the caller then lifts its return value.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // An expected error carries a serialized error in error_buf. The handler supplied by the
        // caller turns it into its own exception type.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // Here error_buf holds the panic message as a String. An empty buffer falls through to
            // the fixed "Rust panic" message.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code that is not success, error or panic gives an InternalException that includes
        // the raw code.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
private inline fun <U, E : Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A new status per call means no state is shared between calls or threads. The callback must
    // pass this exact object to the native function so the native side can fill it in.
    val status = UniffiRustCallStatus()
    // The native call runs first and fills in the status. Its return value is held but not used
    // until the status has been checked.
    val returnValue = callback(status)
    // Throws before the return below on any non-success status. That is why the public functions
    // only lift results from successful calls.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Same sequence as uniffiRustCallWithError, but an error status always goes to
    // UniffiNullRustCallStatusErrorHandler. RustBuffer.alloc and free use this form.
    val status = UniffiRustCallStatus()
    val returnValue = callback(status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    return returnValue
}

/**
 * Runs Kotlin code on the native side's behalf and reports the outcome through callStatus instead
 * of throwing. makeCall's result goes to writeReturn; only if either one throws is the status
 * changed. E must be reified so the catch block can test "e is E" at runtime.
 */
internal inline fun<T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        // Only exceptions of type E are serialized with lowerError under code 1. Any other
        // Exception is sent as its toString text under code 2. A Throwable that is not an
        // Exception is not caught here.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

/**
 * Like uniffiTraitInterfaceCallWithError with no expected error type: any caught Exception becomes
 * code 2 with its toString text.
 */
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch(e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * The native library's exported functions, as JNA calls them. The library is loaded on first use;
 * its contract version and checksums are checked before any function runs.
 */
internal interface UniffiLib : Library {
    /**
     * Every public function reaches the library through this single instance.
     */
    companion object {
        /**
         * The Kotlin lazy delegate synchronizes its initializer by default, so the library is
         * loaded and checked once even under concurrent first use. If a check throws, the value is
         * not stored and the next access tries again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "obnotor_e2ee")
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // Runs after the contract version check, so a library built against a different
                // contract fails with the version message before any checksum is read.
                uniffiCheckApiChecksums(lib)
            }
        }
    }

    /**
     * Each export takes its lowered arguments, then the status object last. String and record
     * arguments are RustBuffer.ByValue, so JNA passes the struct itself rather than a pointer to
     * it.
     */
    fun uniffi_obnotor_e2ee_fn_func_account_generate_fallback_key(`pickle`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_account_generate_one_time_keys(`pickle`: RustBuffer.ByValue,`count`: Int,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_account_identity_keys(`pickle`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_account_mark_keys_as_published(`pickle`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_account_sign(`pickle`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_aead_decrypt(`keyB64`: RustBuffer.ByValue,`blobB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_aead_encrypt(`keyB64`: RustBuffer.ByValue,`plaintextB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_argon2id(`passphrase`: RustBuffer.ByValue,`saltB64`: RustBuffer.ByValue,`keyLen`: Int,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_create_account(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_create_inbound_group_session(`sessionKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_create_inbound_session(`accountPickle`: RustBuffer.ByValue,`theirIdentityKey`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_create_outbound_group_session(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_create_outbound_session(`accountPickle`: RustBuffer.ByValue,`theirIdentityKey`: RustBuffer.ByValue,`theirOneTimeKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * The only export here that returns a Byte, which ed25519Verify lifts into a Boolean.
     */
    fun uniffi_obnotor_e2ee_fn_func_ed25519_verify(`key`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,`signature`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Byte
    fun uniffi_obnotor_e2ee_fn_func_export_inbound_group_session(`sessionPickle`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_group_decrypt(`sessionPickle`: RustBuffer.ByValue,`ciphertext`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_group_encrypt(`sessionPickle`: RustBuffer.ByValue,`plaintext`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_import_inbound_group_session(`exported`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_random_bytes(`n`: Int,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_session_decrypt(`sessionPickle`: RustBuffer.ByValue,`message`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_session_encrypt(`sessionPickle`: RustBuffer.ByValue,`plaintext`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_obnotor_e2ee_fn_func_session_id(`sessionPickle`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Returns nothing; setPickleKey relies only on the status.
     */
    fun uniffi_obnotor_e2ee_fn_func_set_pickle_key(`keyB64`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * Allocates a native buffer of the requested size. The Long is the JVM form of the unsigned
     * size that RustBuffer.alloc passes in.
     */
    fun ffi_obnotor_e2ee_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Returns a buffer to the library to release. It is called through RustBuffer.free.
     */
    fun ffi_obnotor_e2ee_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, ): Unit
    /**
     * Each checksum export takes no arguments and returns a Short, which uniffiCheckApiChecksums
     * compares with a fixed value.
     */
    fun uniffi_obnotor_e2ee_checksum_func_account_generate_fallback_key(): Short
    fun uniffi_obnotor_e2ee_checksum_func_account_generate_one_time_keys(): Short
    fun uniffi_obnotor_e2ee_checksum_func_account_identity_keys(): Short
    fun uniffi_obnotor_e2ee_checksum_func_account_mark_keys_as_published(): Short
    fun uniffi_obnotor_e2ee_checksum_func_account_sign(): Short
    fun uniffi_obnotor_e2ee_checksum_func_aead_decrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_aead_encrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_argon2id(): Short
    fun uniffi_obnotor_e2ee_checksum_func_create_account(): Short
    fun uniffi_obnotor_e2ee_checksum_func_create_inbound_group_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_create_inbound_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_create_outbound_group_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_create_outbound_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_ed25519_verify(): Short
    fun uniffi_obnotor_e2ee_checksum_func_export_inbound_group_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_group_decrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_group_encrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_import_inbound_group_session(): Short
    fun uniffi_obnotor_e2ee_checksum_func_random_bytes(): Short
    fun uniffi_obnotor_e2ee_checksum_func_session_decrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_session_encrypt(): Short
    fun uniffi_obnotor_e2ee_checksum_func_session_id(): Short
    fun uniffi_obnotor_e2ee_checksum_func_set_pickle_key(): Short
    /**
     * Read by uniffiCheckContractApiVersion and compared with 26.
     */
    fun ffi_obnotor_e2ee_uniffi_contract_version(): Int
}

/**
 * A buffer owned by the native library: its capacity, its current length and a pointer to its
 * bytes. Buffers handed to a call are freed by the library; buffers it returns are freed here.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // `capacity` and `len` are unsigned on the native side; the JVM only has signed values.
    @JvmField var capacity: Long = 0
    /**
     * Number of bytes actually in use, counted from data. asByteBuffer exposes only this many
     * bytes, not the full capacity.
     */
    @JvmField var len: Long = 0
    /**
     * Null when no memory is attached. asByteBuffer then returns null, and alloc treats a null
     * pointer as a failure.
     */
    @JvmField var data: Pointer? = null

    /**
     * Marker subclass that tells JNA to pass the struct by value. Every UniffiLib export that
     * takes or returns a buffer uses this form.
     */
    class ByValue: RustBuffer(), Structure.ByValue

    /**
     * Both helpers go through uniffiRustCall, so a non-success status throws before the buffer is
     * used.
     */
    companion object {
        /**
         * size is a ULong, default 0, and is converted to a Long for the native call. The null
         * check below applies to every size, including the default 0.
         */
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_obnotor_e2ee_rustbuffer_alloc(size.toLong(), status)
        }.also {
            // A null data pointer is rejected here, so callers of alloc never receive a buffer
            // without memory. The message includes the requested size.
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

        /**
         * The buffer must not be used after this call. A failing status throws through
         * UniffiNullRustCallStatusErrorHandler.
         */
        internal fun free(buf: ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_obnotor_e2ee_rustbuffer_free(buf, status)
        }
    }

    // Big-endian, as the native side writes every number.
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            // getByteBuffer gives a view mapped onto the native memory, covering len bytes from
            // offset 0. Its byte order is set before the buffer is handed to the caller.
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
