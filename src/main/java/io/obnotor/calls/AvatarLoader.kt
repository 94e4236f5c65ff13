package io.obnotor.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import androidx.core.graphics.drawable.IconCompat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Resolves an absolute avatar or content image URL to a downsampled [Bitmap]
 * (round for avatars) or an [IconCompat]. Files are cached by URL hash in the
 * app cache directory, so repeat lookups of the same URL skip the download.
 */
object AvatarLoader {
  /**
   * Used for both connect and read, so a stalled server fails a fetch within about 4 s per phase.
   */
  private const val TIMEOUT_MS = 4000
  private const val MAX_BYTES = 2 * 1024 * 1024 // 2 MiB
  // Target long-edge decode size for avatars.
  private const val TARGET_PX = 128

  private fun cacheFile(context: Context, url: String): File {
    // A SHA-1 hex digest gives a fixed 40-character file name whatever characters the URL holds.
    // Avatar and content lookups share this name, so one URL maps to one cached file.
    val key = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
      .joinToString("") { "%02x".format(it) }
    return File(File(context.cacheDir, "obnotor-avatars"), "$key.img")
  }

  /** Center-crop [source] to a square and round it. */
  private fun circleCrop(source: Bitmap): Bitmap {
    // Center crop: 200x100 gives size 100, x 50, y 0.
    val size = minOf(source.width, source.height)
    val x = (source.width - size) / 2
    val y = (source.height - size) / 2
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
    // The oval must be drawn first; SRC_IN then keeps source pixels only where the oval is opaque.
    canvas.drawOval(rect, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(source, Rect(x, y, x + size, y + size), rect, paint)
    return out
  }

  /**
   * Loads a cached file as a downsampled bitmap. A probe pass reads the
   * dimensions ([BitmapFactory.Options.inJustDecodeBounds], no allocation),
   * an `inSampleSize` then brings the long edge near [targetPx] before the real
   * decode. When [circle] is set the result is round-cropped.
   */
  private fun decode(file: File, targetPx: Int = TARGET_PX, circle: Boolean = true): Bitmap? {
    return try {
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(file.absolutePath, bounds)
      val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
      // A file that is not a decodable image leaves no positive dimensions, so it yields null
      // here.
      if (longEdge <= 0) return null
      val options = BitmapFactory.Options().apply {
        // Integer division: long edge 1000 with target 128 gives 7. Edges below the target give 0,
        // clamped to 1 (no downsampling).
        inSampleSize = maxOf(1, longEdge / targetPx)
      }
      val decoded = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
      if (circle) circleCrop(decoded) else decoded
    } catch (t: Throwable) {
      Log.w(TAG, "avatar decode failed", t)
      null
    }
  }

  /**
   * Downloads [url] to [into] through a `.part` file that is renamed on
   * success. Bodies larger than [maxBytes] are dropped. Returns false on any
   * failure.
   */
  private fun download(url: String, into: File, maxBytes: Int = MAX_BYTES): Boolean {
    var conn: HttpURLConnection? = null
    return try {
      // Creates the cache subdirectory on first use.
      into.parentFile?.mkdirs()
      conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        instanceFollowRedirects = true
      }
      // Any non-2xx status returns before a file is created.
      if (conn.responseCode !in 200..299) return false
      // Callers treat an existing cache file as a hit, so the body goes to a side file first. The
      // final name appears only after a complete, size-checked download.
      val part = File(into.absolutePath + ".part")
      var total = 0
      conn.inputStream.use { input ->
        part.outputStream().use { output ->
          val buf = ByteArray(8 * 1024)
          while (true) {
            val n = input.read(buf)
            if (n <= 0) break
            total += n
            // The count includes the chunk just read. A body of exactly maxBytes is kept; one byte
            // more discards the partial file.
            if (total > maxBytes) {
              part.delete(); return false
            }
            output.write(buf, 0, n)
          }
        }
      }
      // The rename result is the return value, so a failed rename reports failure.
      part.renameTo(into)
    } catch (e: Exception) {
      Log.w(TAG, "avatar download failed", e)
      false
    } finally {
      // Runs on every path, including the early non-2xx and over-size returns.
      conn?.disconnect()
    }
  }

  /** Cached-only lookup (never blocks on network). Null if not yet cached. */
  fun cached(context: Context, url: String): IconCompat? =
    cachedBitmap(context, url)?.let { IconCompat.createWithBitmap(it) }

  /** Cached-only round bitmap (null if not yet cached). */
  fun cachedBitmap(context: Context, url: String): Bitmap? {
    if (url.isEmpty()) return null
    val file = cacheFile(context, url)
    return if (file.exists()) decode(file) else null
  }

  /** True when [url] is empty or already cached (no download needed). */
  fun isCached(context: Context, url: String): Boolean =
    url.isEmpty() || cacheFile(context, url).exists()

  /**
   * Resolves [url] to an avatar icon, downloading + caching + cropping if
   * needed. Network I/O — call off the main thread. Returns null when [url] is
   * empty or the fetch/decode fails.
   */
  fun load(context: Context, url: String): IconCompat? =
    loadBitmap(context, url)?.let { IconCompat.createWithBitmap(it) }

  /** Round avatar bitmap for [url] (downloading + caching if needed). Network
   *  I/O — call off the main thread. Null when [url] is empty or the fetch
   *  fails. */
  fun loadBitmap(context: Context, url: String): Bitmap? {
    if (url.isEmpty()) return null
    val file = cacheFile(context, url)
    // A cache hit skips the network entirely. Otherwise the decode only runs after a successful
    // download.
    if (!file.exists() && !download(url, file)) return null
    return decode(file)
  }

  /** Downloads every URL of [urls] into the cache (network I/O); returns how many are there. */
  fun refetchBatch(urls: List<String>, context: Context): Int = urls.count { loadBitmap(context, it) != null }

  /**
   * Downloads + decodes a content image for display, aspect preserved and
   * downsampled toward [CONTENT_PX]. Network I/O — call off the main thread.
   * Null when [url] is empty or the download/decode fails.
   */
  fun contentBitmap(context: android.content.Context, url: String): Bitmap? {
    if (url.isEmpty()) return null
    val file = cacheFile(context, url)
    // Content images get the larger byte cap. The raw file is shared with avatar lookups of the
    // same URL; only decode settings differ.
    if (!file.exists() && !download(url, file, CONTENT_MAX_BYTES)) return null
    return decode(file, CONTENT_PX, circle = false)
  }

  /** Cached-only variant of [contentBitmap]; null if not yet cached. */
  fun cachedContentBitmap(context: android.content.Context, url: String): Bitmap? {
    if (url.isEmpty()) return null
    val file = cacheFile(context, url)
    return if (file.exists()) decode(file, CONTENT_PX, circle = false) else null
  }

  private const val TAG = "AvatarLoader"
  // Target long-edge decode size for content images.
  private const val CONTENT_PX = 1024
  /**
   * Allows content images up to four times the avatar cap.
   */
  private const val CONTENT_MAX_BYTES = 8 * 1024 * 1024 // 8 MiB
}
