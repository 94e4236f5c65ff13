package io.obnotor.e2ee

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * Streaming attachment decryption: a chunked file is decrypted chunk by chunk
 * through one ChaCha20-Poly1305 cipher (with an HChaCha20-derived sub-key per
 * chunk) to a plaintext file on disk.
 *
 * The file-level SHA-256 is verified before any write; the plaintext is streamed
 * to `<out>.part` and renamed only after every chunk has authenticated.
 */
object FileDecrypt {
  /**
   * code is a fixed identifier for callers to match on; message is human-readable only.
   */
  class Failure(val code: String, message: String) : Exception(message)

  /** Read size for the hash pass. */
  private const val HASH_SLICE = 1 shl 20

  /**
   * Poly1305 tag length, at the end of each chunk.
   */
  private val TAG_BYTES = 16

  /**
   * The first 16 nonce bytes feed HChaCha20; the last 8 form the IETF nonce.
   */
  private val NONCE_BYTES = 24

  // AEAD transformation names to try, in order.
  private val CIPHER_NAMES = listOf("ChaCha20/Poly1305/NoPadding", "ChaCha20-Poly1305")

  /** Upper bound on one chunk's ciphertext length (64 MiB). */
  private const val MAX_CHUNK_BYTES = 64 shl 20

  /**
   * Reads four bytes at i as a little-endian Int: bytes 01 02 03 04 give 0x04030201.
   */
  private fun le(b: ByteArray, i: Int): Int {
      return b[i].toInt() and 255 or (b[i + 1].toInt() and 255 shl 8) or (b[i + 2].toInt() and 255 shl 16) or (b[i + 3].toInt() and 255 shl 24)
  }

  /**
   * Returns the first transformation an installed provider accepts, or null if none does.
   */
  private fun newCipher(): Cipher? {
      for (name in CIPHER_NAMES) {
          try {
              return Cipher.getInstance(name)
          } catch (_: GeneralSecurityException) {
          }
      }
      return null
  }

  /** Read exactly [count] bytes or throw. */
  private fun readFully(input: InputStream, buf: ByteArray, count: Int) {
      var got = 0
      while (got < count) {
          // read may return fewer bytes than asked, so loop until count bytes are in.
          val n = input.read(buf, got, count - got)
          if (n < 0) throw Failure("ERR_FILE_TRUNCATED", "attachment is shorter than its chunks")
          got += n
      }
  }

  /**
   * Decrypt [inPath] to [outPath]. [key] is the 32-byte file key, [expectedSha256]
   * the expected digest of the ciphertext (32 bytes). Returns the plaintext byte count.
   *
   * @param cipherLengths per-chunk ciphertext lengths; empty means the whole file
   *   is one chunk.
   * @throws Failure when the cipher is unavailable, the digest doesn't match,
   *   or the data fails to authenticate.
   */
  fun decrypt(inPath: String, outPath: String, key: ByteArray, expectedSha256: ByteArray, cipherLengths: List<Int>): Long {
      if (key.size != 32) throw Failure("ERR_FILE_BAD_INPUT", "key must be 32 bytes")
      if (expectedSha256.size != 32) throw Failure("ERR_FILE_BAD_INPUT", "sha256 must be 32 bytes")
      // The cipher check comes first, so an unsupported device fails before any file access.
      val cipher = newCipher() ?: throw Failure("ERR_FILE_UNSUPPORTED", "no ChaCha20-Poly1305 on this device")
      val input = File(inPath)
      if (!input.isFile) throw Failure("ERR_FILE_IO", "input missing")
      val size = input.length()

      // Derive chunk lengths: explicit list, or the whole file as one chunk.
      val lengths = cipherLengths.ifEmpty {
          // Bounding the size here keeps toInt() exact; nothing over 64 MiB is narrowed.
          if (size > MAX_CHUNK_BYTES) throw Failure("ERR_FILE_BAD_INPUT", "chunk length")
          listOf(size.toInt())
      }
      var total = 0L
      for (n in lengths) {
          // 40 bytes (24 nonce + 16 tag) is the smallest chunk and yields empty plaintext.
          if (n < NONCE_BYTES + TAG_BYTES || n > MAX_CHUNK_BYTES) throw Failure("ERR_FILE_BAD_INPUT", "chunk length")
          // Summed as Long because many 64 MiB chunks can exceed Int.MAX_VALUE.
          total += n.toLong()
      }
      // Bytes past total are allowed; they are neither hashed nor decrypted.
      if (total > size) throw Failure("ERR_FILE_TRUNCATED", "attachment is shorter than its chunks")

      // Pass 1 — streaming SHA-256 over the ciphertext; reject before any write.
      val sha = MessageDigest.getInstance("SHA-256")
      try {
          FileInputStream(input).use { fis ->
              val buf = ByteArray(HASH_SLICE)
              var remaining = total
              while (remaining > 0) {
                  // For total = 2.5 MiB the reads are 1 MiB, 1 MiB, then 0.5 MiB.
                  val want = min(remaining, HASH_SLICE.toLong()).toInt()
                  readFully(fis, buf, want)
                  sha.update(buf, 0, want)
                  remaining -= want.toLong()
              }
          }
      } catch (_: IOException) {
          // A Failure from readFully is not an IOException and passes through unchanged.
          throw Failure("ERR_FILE_IO", "read")
      }
      // Nothing is written to disk unless the digest of the first total bytes matches.
      if (!MessageDigest.isEqual(sha.digest(), expectedSha256)) throw Failure("ERR_FILE_HASH", "attachment failed its SHA-256 check");

      // Pass 2 — decrypt chunk by chunk into `<out>.part`, then move it into place.
      val part = File("$outPath.part")
      val out = File(outPath)
      try {
          val written = FileInputStream(input).use { fis ->
              FileOutputStream(part).use { fos ->
                  var written = 0L
                  for (n in lengths) {
                      val chunk = ByteArray(n)
                      readFully(fis, chunk, n)
                      // An authentication failure throws here; the catch below then deletes the
                      // partly written file.
                      val plain = openChunk(cipher, chunk, key)
                      fos.write(plain)
                      written += plain.size.toLong()
                  }
                  written
              }
          }
          // The first rename can fail when the target already exists.
          if (!part.renameTo(out)) {
              // Remove an existing target and retry.
              out.delete()
              if (!part.renameTo(out)) throw Failure("ERR_FILE_IO", "rename")
          }
          return written
      } catch (e: Failure) {
          part.delete()
          throw e
      } catch (_: IOException) {
          part.delete()
          throw Failure("ERR_FILE_IO", "write")
      }
  }

  /**
   * HChaCha20 sub-key derivation. 20 rounds, no final add. Returns the
   * 8*4 = 32-byte subkey from words 0..3 and 12..15.
   */
  fun hchacha20(key: ByteArray, nonce16: ByteArray): ByteArray {
      // key must hold at least 32 bytes and nonce16 at least 16, or indexing throws.
      val x = IntArray(16)
      x[0] = 0x61707865; x[1] = 0x3320646e; x[2] = 0x79622d32; x[3] = 0x6b206574
      for (i in 0 until 8) x[4 + i] = le(key, i * 4)
      for (i in 0 until 4) x[12 + i] = le(nonce16, i * 4)

      fun quarter(a: Int, b: Int, c: Int, d: Int) {
          // Int addition wraps modulo 2^32, as ChaCha requires.
          x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16); x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
          x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8); x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
      }
      // 10 double rounds (column, then diagonal) give the 20 rounds.
      repeat(10) {
          quarter(0, 4, 8, 12); quarter(1, 5, 9, 13); quarter(2, 6, 10, 14); quarter(3, 7, 11, 15)
          quarter(0, 5, 10, 15); quarter(1, 6, 11, 12); quarter(2, 7, 8, 13); quarter(3, 4, 9, 14)
      }
      val out = ByteArray(32)
      // Unlike the ChaCha20 block function, the input state is not added back.
      val words = intArrayOf(x[0], x[1], x[2], x[3], x[12], x[13], x[14], x[15])
      for (i in words.indices) {
          val w = words[i]
          // Each word is serialised little-endian.
          out[i * 4] = w.toByte(); out[i * 4 + 1] = (w ushr 8).toByte(); out[i * 4 + 2] = (w ushr 16).toByte(); out[i * 4 + 3] = (w ushr 24).toByte()
      }
      return out
  }

  /** Whether streaming native decrypt is available on this device. */
  fun isSupported(): Boolean = newCipher() != null

  /**
   * Decrypt and authenticate one chunk (24-byte nonce ‖ ciphertext ‖ tag): derive
   * the sub-key with HChaCha20 over the first 16 nonce bytes, then open the rest
   * with ChaCha20-Poly1305 and return the plaintext.
   */
  fun openChunk(cipher: Cipher, blob: ByteArray, key: ByteArray): ByteArray {
      if (blob.size < NONCE_BYTES + TAG_BYTES) throw Failure("ERR_FILE_DECRYPT", "chunk too short")
      val sub = hchacha20(key, blob.copyOfRange(0, 16))
      // IETF nonce = 4 zero bytes ‖ bytes 16..23 of the chunk nonce.
      val nonceB = ByteArray(12)
      // Copies chunk bytes 16..23 into nonceB positions 4..11; positions 0..3 stay zero.
      System.arraycopy(blob, 16, nonceB, 4, 8)
      return try {
          // Re-initialised per chunk with a new sub-key, so one Cipher serves every chunk.
          cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(sub, "ChaCha20"), IvParameterSpec(nonceB))
          // The input runs from byte 24 to the end, tag included. A 1064-byte chunk yields 1024
          // plaintext bytes.
          cipher.doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
      } catch (_: GeneralSecurityException) {
          throw Failure("ERR_FILE_DECRYPT", "attachment chunk did not decrypt")
      }
  }
}
