/*
 * Forwards each call to the matching generated function in uniffi.obnotor_e2ee, turning Int counts
 * and lengths into UInt and flattening the generated result records into string-keyed maps. State
 * is carried as pickle strings: the stateful calls return an updated pickle in their map, and the
 * caller must keep it and pass it to the next call on the same account or session. Olm messages
 * cross the boundary as {"type", "body"} maps, converted by mapToOlm on the way in and olmToMap on
 * the way out.
 */
package io.obnotor.e2ee

import uniffi.obnotor_e2ee.OlmMessage

/**
 * Thin wrappers over the uniffi-generated E2EE bindings. Structured results are
 * returned as plain string-keyed maps.
 */
object Bindings {
  fun setPickleKey(keyB64: String) = uniffi.obnotor_e2ee.setPickleKey(keyB64)
  /**
   * keyLen.toUInt() reinterprets the bits, so a negative length is not rejected here; for example
   * -1 becomes 4294967295.
   */
  fun argon2id(passphrase: String, saltB64: String, keyLen: Int) = uniffi.obnotor_e2ee.argon2id(passphrase, saltB64, keyLen.toUInt())
  fun aeadEncrypt(keyB64: String, plaintextB64: String) = uniffi.obnotor_e2ee.aeadEncrypt(keyB64, plaintextB64)
  fun aeadDecrypt(keyB64: String, blobB64: String) = uniffi.obnotor_e2ee.aeadDecrypt(keyB64, blobB64)
  /**
   * As with argon2id, a negative n wraps to a large UInt instead of failing on this side.
   */
  fun randomBytes(n: Int) = uniffi.obnotor_e2ee.randomBytes(n.toUInt())

  fun createAccount(): String = uniffi.obnotor_e2ee.createAccount()

  fun createOutboundSession(accountPickle: String, theirIdentityKey: String, theirOneTimeKey: String): Map<String, Any?> {
    val out = uniffi.obnotor_e2ee.createOutboundSession(accountPickle, theirIdentityKey, theirOneTimeKey)
    // Only the session pickle is returned; encrypting on the new session goes through
    // sessionEncrypt with this pickle.
    return mapOf("sessionPickle" to out.sessionPickle)
  }

  fun createInboundSession(accountPickle: String, theirIdentityKey: String, message: Map<String, Any?>): Map<String, Any?> {
    // The message map must hold a Number under "type" and a String under "body", or the casts in
    // mapToOlm throw before the native call.
    val r = uniffi.obnotor_e2ee.createInboundSession(accountPickle, theirIdentityKey, mapToOlm(message))
    // The account pickle comes back alongside the session, so the caller has to replace its stored
    // account pickle with this one.
    return mapOf("accountPickle" to r.accountPickle, "sessionPickle" to r.sessionPickle, "plaintext" to r.plaintext)
  }

  fun sessionEncrypt(sessionPickle: String, plaintext: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.sessionEncrypt(sessionPickle, plaintext)
    // The outgoing message is flattened with an Int type, which is the shape mapToOlm reads back.
    return mapOf("sessionPickle" to r.sessionPickle, "message" to olmToMap(r.message))
  }

  fun sessionDecrypt(sessionPickle: String, message: Map<String, Any?>): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.sessionDecrypt(sessionPickle, mapToOlm(message))
    return mapOf("sessionPickle" to r.sessionPickle, "plaintext" to r.plaintext)
  }

  fun sessionId(sessionPickle: String): String = uniffi.obnotor_e2ee.sessionId(sessionPickle)

  fun ed25519Verify(key: String, message: String, signature: String): Boolean =
      uniffi.obnotor_e2ee.ed25519Verify(key, message, signature)

  fun accountSign(pickle: String, message: String) = uniffi.obnotor_e2ee.accountSign(pickle, message)

  fun accountGenerateOneTimeKeys(pickle: String, count: Int): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.accountGenerateOneTimeKeys(pickle, count.toUInt())
    // The returned pickle holds the new keys; store it before publishing oneTimeKeys.
    return mapOf("pickle" to r.pickle, "oneTimeKeys" to r.oneTimeKeys)
  }

  fun accountIdentityKeys(pickle: String): Map<String, Any?> {
    val k = uniffi.obnotor_e2ee.accountIdentityKeys(pickle)
    return mapOf("curve25519" to k.curve25519, "ed25519" to k.ed25519)
  }

  fun accountMarkKeysAsPublished(pickle: String) = uniffi.obnotor_e2ee.accountMarkKeysAsPublished(pickle)

  fun accountGenerateFallbackKey(pickle: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.accountGenerateFallbackKey(pickle)
    return mapOf("pickle" to r.pickle, "keyId" to r.keyId, "key" to r.key)
  }

  fun createOutboundGroupSession(): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.createOutboundGroupSession()
    return mapOf("sessionPickle" to r.sessionPickle, "sessionId" to r.sessionId, "sessionKey" to r.sessionKey)
  }

  fun createInboundGroupSession(sessionKey: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.createInboundGroupSession(sessionKey)
    return mapOf("sessionPickle" to r.sessionPickle, "sessionId" to r.sessionId)
  }

  fun importInboundGroupSession(exported: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.importInboundGroupSession(exported)
    return mapOf("sessionPickle" to r.sessionPickle, "sessionId" to r.sessionId)
  }

  fun exportInboundGroupSession(sessionPickle: String) = uniffi.obnotor_e2ee.exportInboundGroupSession(sessionPickle)

  fun groupEncrypt(sessionPickle: String, plaintext: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.groupEncrypt(sessionPickle, plaintext)
    return mapOf("sessionPickle" to r.sessionPickle, "ciphertext" to r.ciphertext)
  }

  fun groupDecrypt(sessionPickle: String, ciphertext: String): Map<String, Any?> {
    val r = uniffi.obnotor_e2ee.groupDecrypt(sessionPickle, ciphertext)
    // messageIndex is widened to Long, so an index above Int.MAX_VALUE keeps its value in the map.
    return mapOf("sessionPickle" to r.sessionPickle, "plaintext" to r.plaintext, "messageIndex" to r.messageIndex.toLong())
  }

  // Map <-> OlmMessage conversion ({"type", "body"}).
  private fun mapToOlm(m: Map<String, Any?>): OlmMessage = OlmMessage(
      type = (m["type"] as Number).toInt(),
      body = m["body"] as String,
  )

  /**
   * The keys and types match mapToOlm, so a map from sessionEncrypt can be passed straight to
   * sessionDecrypt or createInboundSession on the receiving side.
   */
  private fun olmToMap(o: OlmMessage): Map<String, Any?> =
      mapOf("type" to o.type.toInt(), "body" to o.body)
}
