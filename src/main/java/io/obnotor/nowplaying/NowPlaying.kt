package io.obnotor.nowplaying

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import java.net.HttpURLConnection
import java.net.URL

/**
 * OS-level "now playing" surface: a media-style notification (play/pause, next,
 * close) plus a media session. Works for a voice message, a music track and a
 * live stream alike.
 *
 * Remote commands from the notification or the media session are forwarded
 * through [onCommand].
 */
object NowPlaying {

  /** A snapshot of what the active player reports. */
  data class State(
    val title: String,
    val artist: String?,
    val durationMs: Long,
    val positionMs: Long,
    val isPlaying: Boolean,
    val hasNext: Boolean,
    val rate: Float = 1f,
    val artworkUrl: String? = null,
    val isLive: Boolean = false,
    val closeLabel: String? = null,
    val pauseLabel: String = "Pause",
    val playLabel: String = "Play",
  )

  /** Latest state passed to [start]; null after [stop]. */
  @Volatile var snapshot: State? = null
    private set

  /** Cover art for the current track, fetched once off the main thread. */
  @Volatile var artwork: Bitmap? = null
    private set
  @Volatile private var artworkLoadedFor: String? = null
  @Volatile private var artworkLoading: String? = null

  /** Receives a remote-command id and optional extras (e.g. "positionMs" for "seek"). */
  @Volatile var onCommand: ((String, android.os.Bundle?) -> Unit)? = null

  private fun loadArtwork(context: Context, url: String?) {
    if (url == null) { artwork = null; artworkLoadedFor = null; artworkLoading = null; return }
    // Without this check, the start() call made once the art lands would request the same URL
    // again and loop; a download already in flight is not duplicated either.
    if (url == artworkLoadedFor || url == artworkLoading) return
    // Drop the previous cover first so a notification posted before the new image arrives never
    // shows the old track's art.
    artwork = null
    artworkLoading = url
    val app = context.applicationContext
    // Download + decode off the main thread; a failure just leaves the plain text
    // notification. Re-post the notification once the art lands.
    Thread {
      val bmp = try {
        (URL(url).openConnection() as HttpURLConnection).run {
          connectTimeout = 8000
          readTimeout = 8000
          inputStream.use { stream ->
            // Downsample by powers of two while both sides stay at least 300px,
            // to keep memory low for big cover images.
            val bytes = stream.readBytes()
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // For bytes that are not an image, outWidth and outHeight stay -1, so sample stays 1
            // and the second decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Example: a 1200x900 cover gives sample 2 (600x450); sample 4 would give 300x225, and
            // 225 is below 300.
            while (opts.outWidth / (sample * 2) >= 300 && opts.outHeight / (sample * 2) >= 300) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
          }
        }
      } catch (_: Throwable) { null }
      // Only apply if this is still the latest artwork request and still current.
      if (artworkLoading == url) {
        artworkLoading = null
        // A failed download still marks the URL as loaded, so it is not retried until a different
        // URL arrives.
        artworkLoadedFor = url
        artwork = bmp
        val current = snapshot
        if (bmp != null && current != null && current.artworkUrl == url) {
          // This start() sends UPDATE again; loadArtwork returns early because the URL now equals
          // artworkLoadedFor.
          try { start(app, current) } catch (_: Throwable) {}
        }
      }
    }.start()
  }

  /** Forwards a remote command to [onCommand], if one is set. */
  fun command(action: String, extras: android.os.Bundle? = null) {
    onCommand?.invoke(action, extras)
  }

  fun start(context: Context, state: State) {
    // Set before the intent goes out, because the service reads snapshot when it handles UPDATE.
    snapshot = state
    loadArtwork(context, state.artworkUrl)
    val intent = Intent(context, NowPlayingService::class.java)
      .setAction(NowPlayingService.ACTION_UPDATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        context.startForegroundService(intent)
      } catch (_: IllegalStateException) {
        // The platform may refuse a foreground start: fall back to a plain start.
        try { context.startService(intent) } catch (_: IllegalStateException) {}
      }
    } else {
      context.startService(intent)
    }
  }

  fun stop(context: Context) {
    // Cleared first so the service tears down on any later intent, and a late artwork download
    // finds no snapshot to re-post.
    snapshot = null
    val intent = Intent(context, NowPlayingService::class.java)
      .setAction(NowPlayingService.ACTION_STOP)
    try {
      context.startService(intent)
    } catch (_: IllegalStateException) {
      // The platform may refuse to start the service; ignore rather than crash.
    }
  }
}
