/*
 * Drives the end-to-end encryption module through an Expo AppContext, calling functions by name
 * with Base64 keys, pickles and message maps. The tests hold accounts and sessions only as
 * pickles: a call that changes one returns a new pickle, and the next call must get that newest
 * pickle. The pickle key set before each test guards all of them.
 */
package io.obnotor.e2ee

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JsPromise
import io.obnotor.example.Host.Companion.settle
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObnotorE2eeModuleTest {
  private val runtime = AppContext(RuntimeEnvironment.getApplication()).apply { install(ObnotorE2eeModule()) }
  private val key = b64(ByteArray(32) { it.toByte() })

  private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  private fun attempt(function: String, vararg args: Any?) = settle(runtime.call("NsibiE2eeModule", function, args.toList()))

  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?): Map<String, Any?> = attempt(function, *args).let {
    assertEquals(it.message, null, it.code)
    it.value as? Map<String, Any?> ?: mapOf("value" to it.value)
  }

  /**
   * Gives "resolved" when the call succeeded, so a contains check fails rather than throwing on
   * null.
   */
  private fun rejected(function: String, vararg args: Any?) = attempt(function, *args).message ?: "resolved"

  @Before
  fun setPickleKey() {
    // Every pickle read or written in a test depends on this key, so it is set first.
    call("setPickleKey", key)
  }

  /** Alice starts a session on Bob's one-time key; returns her session, her first message and Bob's account. */
  private fun start(): Triple<Map<String, Any?>, Map<String, Any?>, String> {
    val bob = call("createAccount")["value"] as String
    val otks = call("accountGenerateOneTimeKeys", bob, 1)
    // Publishing works on otks["pickle"], the account as it stands after generation, not on the
    // older bob.
    val bobPublished = call("accountMarkKeysAsPublished", otks["pickle"])["value"]
    val alice = call("createAccount")["value"] as String
    val out = call("createOutboundSession", alice, call("accountIdentityKeys", bob)["curve25519"],
      (otks["oneTimeKeys"] as Map<*, *>).values.single())
    val m1 = call("sessionEncrypt", out["sessionPickle"], "Hi Bob")
    return Triple(m1, call("accountIdentityKeys", alice), bobPublished as String)
  }

  @Test
  fun twoAccountsExchangeAPreKeyMessageAndReplies() {
    val (m1, aliceKeys, bob) = start()
    // Alice has not yet heard from Bob, so her first message is type 0; after his reply her next
    // one is type 1.
    assertEquals(0, (m1["message"] as Map<*, *>)["type"])
    val inbound = call("createInboundSession", bob, aliceKeys["curve25519"], m1["message"])
    assertEquals("Hi Bob", inbound["plaintext"])
    val m2 = call("sessionEncrypt", inbound["sessionPickle"], "Hi Alice")
    // Alice decrypts with the session pickle her encrypt returned, not the one
    // createOutboundSession gave.
    val got = call("sessionDecrypt", m1["sessionPickle"], m2["message"])
    assertEquals("Hi Alice", got["plaintext"])
    val m3 = call("sessionEncrypt", got["sessionPickle"], "How are you?")
    assertEquals(1, (m3["message"] as Map<*, *>)["type"])
    assertEquals("How are you?", call("sessionDecrypt", m2["sessionPickle"], m3["message"])["plaintext"])
    assertEquals(call("sessionId", m3["sessionPickle"]), call("sessionId", inbound["sessionPickle"]))
    // the one-time key is used up
    assertTrue(rejected("createInboundSession", inbound["accountPickle"], aliceKeys["curve25519"], m1["message"]).contains("one-time key"))
  }

  @Test
  fun aTamperedMessageIsRejected() {
    val (m1, aliceKeys, bob) = start()
    // Adds one to the last body byte; toByte wraps, so 127 becomes -128 and -1 becomes 0.
    val body = Base64.getDecoder().decode((m1["message"] as Map<*, *>)["body"] as String).also { it[it.size - 1] = (it.last() + 1).toByte() }
    assertTrue(rejected("createInboundSession", bob, aliceKeys["curve25519"], mapOf("type" to 0, "body" to b64(body))).contains("decrypt"))
  }

  @Test
  fun signaturesVerifyAgainstTheIdentityKey() {
    val account = call("createAccount")["value"]
    val signature = call("accountSign", account, "hello")["value"]
    val ed25519 = call("accountIdentityKeys", account)["ed25519"]
    assertEquals(true, call("ed25519Verify", ed25519, "hello", signature)["value"])
    assertEquals(false, call("ed25519Verify", ed25519, "hellO", signature)["value"])
  }

  @Test
  fun aWrongPickleKeyFailsAsBadPickle() {
    val account = call("createAccount")["value"]
    // The account was pickled under key, so reading it under any other key must fail naming the
    // pickle.
    call("setPickleKey", b64(ByteArray(32)))
    assertTrue(rejected("accountIdentityKeys", account).contains("pickle"))
  }

  @Test
  fun anImportedGroupSessionDecryptsEachMessageByIndex() {
    val group = call("createOutboundGroupSession")
    var pickle = group["sessionPickle"]
    // Each encrypt returns the advanced pickle that the next encrypt must use, so the three
    // ciphertexts carry indexes 0, 1 and 2.
    val sent = listOf("one", "two", "three").map { text -> call("groupEncrypt", pickle, text).also { pickle = it["sessionPickle"] }["ciphertext"] }
    // The session key is taken before anything is sent, so the inbound session starts at index 0
    // and can read all three.
    val inbound = call("createInboundGroupSession", group["sessionKey"])
    val imported = call("importInboundGroupSession", call("exportInboundGroupSession", inbound["sessionPickle"])["value"])
    assertEquals(group["sessionId"], imported["sessionId"])
    // Reading from index 2 down to 0 shows the imported session decrypts out of order without
    // losing earlier messages; messageIndex comes back as a Long.
    for (i in 2 downTo 0) {
      val got = call("groupDecrypt", imported["sessionPickle"], sent[i])
      assertEquals(listOf("one", "two", "three")[i] to i.toLong(), got["plaintext"] to got["messageIndex"])
    }
  }

  @Test
  fun mediaKeysAndBlobs() {
    assertEquals(24, Base64.getDecoder().decode(call("randomBytes", 24)["value"] as String).size)
    val salt = b64("saltsaltsaltsalt".toByteArray())
    assertEquals(call("argon2id", "pass", salt, 32), call("argon2id", "pass", salt, 32))
    // Key and plaintext go in as Base64 and one Base64 blob comes out; only the same key opens it.
    val blob = call("aeadEncrypt", key, b64("media".toByteArray()))["value"]
    assertEquals(b64("media".toByteArray()), call("aeadDecrypt", key, blob)["value"])
    assertTrue(rejected("aeadDecrypt", b64(ByteArray(32)), blob).contains("decrypt"))
  }

  /** Two chunks written as aeadEncrypt writes them, and their SHA-256. */
  private fun encryptedFile(): Triple<File, List<Int>, ByteArray> {
    // Each chunk is encrypted on its own; the file concatenates them, the lengths let decryptFile
    // split it again, and the digest covers the encrypted bytes.
    val chunks = listOf("Hello, ", "attachment").map { Base64.getDecoder().decode(call("aeadEncrypt", key, b64(it.toByteArray()))["value"] as String) }
    val file = File.createTempFile("attachment", ".bin").apply { writeBytes(chunks.reduce(ByteArray::plus)) }
    return Triple(file, chunks.map { it.size }, MessageDigest.getInstance("SHA-256").digest(file.readBytes()))
  }

  @Test
  fun anEncryptedFileDecryptsToItsPlaintext() {
    val (file, lengths, sha) = encryptedFile()
    val out = File(file.path + ".out")
    // Resolves the plaintext size as a Double: 7 bytes of "Hello, " plus 10 of "attachment" make
    // 17.
    assertEquals(17.0, call("decryptFile", "file://${file.path}", out.path, key, b64(sha), lengths)["value"])
    assertEquals("Hello, attachment", out.readText())
  }

  @Test
  fun aWrongFileDigestIsRejectedBeforeAnyWrite() {
    val (file, lengths, sha) = encryptedFile()
    sha[0] = (sha[0] + 1).toByte()
    val out = File(file.path + ".out")
    // The wrong digest gives ERR_FILE_HASH and no output file exists, so the hash is checked
    // before anything is written.
    assertEquals("ERR_FILE_HASH", attempt("decryptFile", file.path, out.path, key, b64(sha), lengths).code)
    assertFalse(out.exists())
  }

  @Test
  fun thePushBridgeHoldsNoSessions() {
    call("pushBridgeSetPickleKey", key)
    // With its own pickle key set, the bridge declines to store the session and reports none held.
    assertEquals(false, call("pushBridgePutSession", "!room", "@alice", "pickle")["value"])
    assertEquals(false, call("pushBridgeHasSession", "!room", "@alice")["value"])
    assertEquals(null, call("pushBridgeClear")["value"])
    // The String function with a promise takes its value from its arguments.
    ObnotorE2eeAsyncFunction74()(arrayOf(key), JsPromise())
  }
}
