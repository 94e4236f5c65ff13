/*
 * Exposes end-to-end encryption operations to JavaScript as an Expo module. Each AsyncFunction
 * declares typed arguments, which Expo converts from JS values, and forwards them to Bindings,
 * resolving the promise with the result or rejecting it when an exception is thrown. The Bindings
 * exports call ensureBuilt first. decryptFile decodes its Base64 key and IV, turns file: URLs into
 * paths and runs FileDecrypt on a dedicated single-thread scope, translating failures into coded
 * errors. The push-bridge exports pass positional argument arrays to small function objects.
 */
package io.obnotor.e2ee

import android.net.Uri
import android.util.Base64

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

private const val GEN: String = "uniffi.obnotor_e2ee.Obnotor_e2eeKt"

/**
 * A single-threaded scope dedicated to file decryption, kept off the shared module queue.
 */
private val fileDecryptScope: CoroutineScope =
    CoroutineScope(
        Executors.newSingleThreadExecutor { r -> Thread(r, "obnotor.e2ee.filedecrypt") }
            .asCoroutineDispatcher() + SupervisorJob()
    )

/**
 * Expo creates this module and reads definition() to register its exports; apart from the
 * nativeBuilt flag, the class keeps no state of its own.
 */
class ObnotorE2eeModule : Module() {

    /** Whether the native bindings are available; always true in this build. */
    private val nativeBuilt by lazy { true }

    override fun definition() = ModuleDefinition {
        // JavaScript looks the module up by this registered name, not by the Kotlin class name.
        Name("NsibiE2eeModule")

        // Every Bindings export calls ensureBuilt first, so when the native build is unavailable
        // the promise is rejected with a coded error before Bindings is reached.
        AsyncFunction("setPickleKey") { pickleB64: String ->
            ensureBuilt()
            Bindings.setPickleKey(pickleB64)
        }

        AsyncFunction("createAccount") {
            ensureBuilt()
            Bindings.createAccount()
        }

        AsyncFunction("accountIdentityKeys") { pickle: String ->
            ensureBuilt()
            Bindings.accountIdentityKeys(pickle)
        }

        AsyncFunction("accountGenerateOneTimeKeys") { pickle: String, count: Int ->
            ensureBuilt()
            Bindings.accountGenerateOneTimeKeys(pickle, count)
        }

        AsyncFunction("accountGenerateFallbackKey") { pickle: String ->
            ensureBuilt()
            Bindings.accountGenerateFallbackKey(pickle)
        }

        AsyncFunction("accountMarkKeysAsPublished") { pickle: String ->
            ensureBuilt()
            Bindings.accountMarkKeysAsPublished(pickle)
        }

        AsyncFunction("accountSign") { pickle: String, message: String ->
            ensureBuilt()
            Bindings.accountSign(pickle, message)
        }

        AsyncFunction("ed25519Verify") { key: String, message: String, sig: String ->
            ensureBuilt()
            Bindings.ed25519Verify(key, message, sig)
        }

        AsyncFunction("createOutboundSession") { pickle: String, idKey: String, oneTimeKey: String ->
            ensureBuilt()
            Bindings.createOutboundSession(pickle, idKey, oneTimeKey)
        }

        // Here message arrives as a JS object converted to a String-keyed map, whereas
        // groupDecrypt takes its message as a String.
        AsyncFunction("createInboundSession") { pickle: String, identityPickle: String, message: Map<String, Any> ->
            ensureBuilt()
            Bindings.createInboundSession(pickle, identityPickle, message)
        }

        AsyncFunction("sessionEncrypt") { pickle: String, plaintext: String ->
            ensureBuilt()
            Bindings.sessionEncrypt(pickle, plaintext)
        }

        AsyncFunction("sessionDecrypt") { pickle: String, message: Map<String, Any> ->
            ensureBuilt()
            Bindings.sessionDecrypt(pickle, message)
        }

        AsyncFunction("sessionId") { pickle: String ->
            ensureBuilt()
            Bindings.sessionId(pickle)
        }

        AsyncFunction("createOutboundGroupSession") {
            ensureBuilt()
            Bindings.createOutboundGroupSession()
        }

        AsyncFunction("groupEncrypt") { pickle: String, plaintext: String ->
            ensureBuilt()
            Bindings.groupEncrypt(pickle, plaintext)
        }

        AsyncFunction("createInboundGroupSession") { sessionKey: String ->
            ensureBuilt()
            Bindings.createInboundGroupSession(sessionKey)
        }

        AsyncFunction("groupDecrypt") { pickle: String, message: String ->
            ensureBuilt()
            Bindings.groupDecrypt(pickle, message)
        }

        AsyncFunction("exportInboundGroupSession") { pickle: String ->
            ensureBuilt()
            Bindings.exportInboundGroupSession(pickle)
        }

        AsyncFunction("importInboundGroupSession") { exported: String ->
            ensureBuilt()
            Bindings.importInboundGroupSession(exported)
        }

        // ── media attachments ──
        AsyncFunction("randomBytes") { size: Int ->
            ensureBuilt()
            Bindings.randomBytes(size)
        }

        // The password, the Base64 salt and the output length go to Bindings as received; this
        // layer neither decodes the salt nor checks outLen.
        AsyncFunction("argon2id") { password: String, saltB64: String, outLen: Int ->
            ensureBuilt()
            Bindings.argon2id(password, saltB64, outLen)
        }

        AsyncFunction("aeadEncrypt") { keyB64: String, plaintextB64: String ->
            ensureBuilt()
            Bindings.aeadEncrypt(keyB64, plaintextB64)
        }

        AsyncFunction("aeadDecrypt") { keyB64: String, packetB64: String ->
            ensureBuilt()
            Bindings.aeadDecrypt(keyB64, packetB64)
        }

        // Streams the file off the JS thread (see runOnQueue + fileDecryptScope).
        AsyncFunction("decryptFile") { src: String, dst: String, keyB64: String, ivB64: String, hashesJson: List<Int> ->
            val key = decodeBase64(keyB64)
            val iv = decodeBase64(ivB64)
            // Malformed Base64 in either value is rejected here with ERR_FILE_BAD_INPUT, before
            // any path is resolved or FileDecrypt is called.
            if (key == null || iv == null) {
                throw CodedException("ERR_FILE_BAD_INPUT", "attachment descriptor unusable", null)
            }
            try {
                // Both src and dst go through pathOf, so callers may pass file: URLs or plain
                // paths. The result is converted to Double because JavaScript numbers are doubles.
                FileDecrypt.decrypt(pathOf(src), pathOf(dst), key, iv, hashesJson).toDouble()
            } catch (e: FileDecrypt.Failure) {
                // The Failure's own code and message are copied into the CodedException, so
                // JavaScript sees the same error code.
                throw CodedException(e.code, e.message, null)
            }
        }.runOnQueue(fileDecryptScope)

        // ── push bridge ──
        AsyncFunction("pushBridgeSetPickleKey") { pickleB64: String ->
            bridgeSetPickleKey(pickleB64)
        }

        // The push-bridge exports skip ensureBuilt and resolve with whatever their helper function
        // returns.
        AsyncFunction("pushBridgePutSession") { room: String, sender: String, sessionPickle: String ->
            bridgePutSession(room, sender, sessionPickle)
        }

        AsyncFunction("pushBridgeHasSession") { room: String, sender: String ->
            bridgeHasSession(room, sender)
        }

        AsyncFunction("pushBridgeClear") {
            bridgeClear()
        }
    }

    /** Binding-backed exports fail with a coded error when the native bindings are unavailable. */
    private fun ensureBuilt() {
        // nativeBuilt is a lazy constant set to true, so in this build the throw is never reached.
        if (!nativeBuilt) throw ObnotorE2eeNotBuiltException()
    }

    // ── media-attachment internals ──

    /** Base64 decode — null instead of IAE on malformed input. */
    private fun decodeBase64(b64: String): ByteArray? = try {
        // Invalid Base64 input raises IllegalArgumentException, which is turned into null here so
        // that the caller can report a coded error.
        Base64.decode(b64, Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * `file:` URL → filesystem path; anything else (or a URL without a
     * path) passes through as-is.
     */
    private fun pathOf(uriOrPath: String): String {
        if (!uriOrPath.startsWith("file:")) return uriOrPath
        return Uri.parse(uriOrPath).path ?: uriOrPath
    }

    // ── push-bridge internals ──

    private fun bridgeSetPickleKey(pickleB64: String) = PushBridgeSetPickleKeyFunction()(arrayOf(pickleB64))

    // The arguments are packed in the order room, sender, sessionPickle because the helper reads
    // them by index 0, 1 and 2. A new helper instance is built for each call.
    private fun bridgePutSession(room: String, sender: String, sessionPickle: String) =
        PushBridgePutSessionFunction()(arrayOf(room, sender, sessionPickle))

    // room goes at index 0 and sender at index 1, matching the helper's positional reads.
    private fun bridgeHasSession(room: String, sender: String) = PushBridgeHasSessionFunction()(arrayOf(room, sender))

    private fun bridgeClear() = PushBridgeClearFunction()(arrayOf())
}
