// Stand-in for androidx.media3.transformer (media3 is served only as an AAR): Transformer exports
// an EditedMediaItem's clipped range of a local MP4 to a file. The cut is handed on to
// org.mp4parser, which copies the samples without re-encoding, so it starts at the key frame at or
// before the clip's start. As in media3, the export runs in the background and the listeners are
// called on the looper the Transformer was built on.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread
import org.mp4parser.IsoFile
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.ClippedTrack

class EditedMediaItem private constructor(internal val mediaItem: MediaItem) {
  class Builder(private val mediaItem: MediaItem) {
    fun build() = EditedMediaItem(mediaItem)
  }
}

/** What an export was asked to do. */
class Composition internal constructor(internal val editedMediaItems: List<EditedMediaItem>)

class ExportResult internal constructor(val durationMs: Long, val optimizationResult: Int) {
  companion object {
    internal const val OPTIMIZATION_NONE = 0
    const val OPTIMIZATION_SUCCEEDED = 1
  }
}

class ExportException internal constructor(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(
  private val looper: Looper,
  private val trimOptimization: Boolean,
  private val listeners: List<Listener>,
) {
  interface Listener {
    fun onCompleted(composition: Composition, exportResult: ExportResult) {}

    fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
  }

  class Builder(context: Context) {
    private val looper = Looper.myLooper() ?: Looper.getMainLooper()
    private var trimOptimization = false
    private val listeners = ArrayList<Listener>()

    fun experimentalSetTrimOptimizationEnabled(enabled: Boolean) = apply { trimOptimization = enabled }

    fun addListener(listener: Listener) = apply { listeners += listener }

    fun build() = Transformer(looper, trimOptimization, listeners.toList())
  }

  @Volatile private var cancelled = false
  private var started = false

  fun start(editedMediaItem: EditedMediaItem, path: String) {
    check(Looper.myLooper() == looper) { "Transformer is accessed on the wrong thread" }
    check(!started) { "There is already an export in progress" }
    started = true
    val composition = Composition(listOf(editedMediaItem))
    val handler = Handler(looper)
    thread(name = "Transformer") {
      val outcome = runCatching {
        clip(editedMediaItem.mediaItem, File(path))
        ExportResult(durationMs(path), if (trimOptimization) ExportResult.OPTIMIZATION_SUCCEEDED else ExportResult.OPTIMIZATION_NONE)
      }
      handler.post {
        if (cancelled) return@post
        outcome.onSuccess { result -> listeners.forEach { it.onCompleted(composition, result) } }
        outcome.onFailure { e ->
          val error = ExportException(e.message ?: e.toString(), e)
          listeners.forEach { it.onError(composition, ExportResult(Long.MIN_VALUE + 1, ExportResult.OPTIMIZATION_NONE), error) }
        }
      }
    }
  }

  /** Stops reporting the running export: no listener is called for it. */
  fun cancel() {
    cancelled = true
  }

  private fun clip(item: MediaItem, output: File) {
    val input = item.localConfiguration?.uri?.path ?: throw IOException("no local media")
    val startMs = item.clippingConfiguration.startPositionMs
    val endMs = item.clippingConfiguration.endPositionMs.let { if (it == Long.MIN_VALUE) Long.MAX_VALUE else it }
    val movie = MovieCreator.build(input)
    try {
      // Without re-encoding, the cut starts at the last key frame at or before the start.
      val fromMs = movie.tracks.mapNotNull { keyFrameAtOrBefore(it, startMs) }.minOrNull() ?: startMs
      val clipped = Movie()
      for (track in movie.tracks) {
        val times = sampleTimesMs(track)
        val first = times.indexOfFirst { it >= fromMs }
        val end = times.indexOfLast { it < endMs } + 1
        val reached = startMs < track.duration * 1000 / track.trackMetaData.timescale
        if (reached && first in 0 until end) clipped.addTrack(ClippedTrack(track, first.toLong(), end.toLong()))
      }
      if (clipped.tracks.isEmpty()) throw IOException("no media in $startMs..$endMs ms")
      FileOutputStream(output).use { DefaultMp4Builder().build(clipped).writeContainer(it.channel) }
    } finally {
      movie.tracks.forEach(Track::close)
    }
  }

  private fun sampleTimesMs(track: Track): List<Long> {
    var t = 0L
    return track.sampleDurations.map { d -> (t * 1000 / track.trackMetaData.timescale).also { t += d } }
  }

  private fun keyFrameAtOrBefore(track: Track, ms: Long): Long? {
    val times = sampleTimesMs(track)
    // Without a sync sample table every sample is a key frame.
    val sync = track.syncSamples ?: return times.filter { it <= ms }.maxOrNull()
    return sync.map { times[(it - 1).toInt()] }.filter { it <= ms }.maxOrNull()
  }

  private fun durationMs(path: String): Long = IsoFile(path).use { iso ->
    iso.movieBox.movieHeaderBox.let { it.duration * 1000 / it.timescale }
  }
}
