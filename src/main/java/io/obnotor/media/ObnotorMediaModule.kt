/*
 * Exposes an Expo module whose async "trim" function checks a local video path and a millisecond
 * range, then exports that clip to an MP4 in the app cache with the Media3 Transformer. Checks run
 * on the calling thread, while the transformer is built and started inside a post to the main
 * looper. The shared running field, written in those posts and in the listener, turns a second
 * concurrent trim away. The listener resolves or rejects the promise, and module destruction
 * cancels any export in flight.
 */
package io.obnotor.media

import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

/** Trims local video files with the Media3 Transformer. */
class ObnotorMediaModule : Module() {
  /**
   * Non-null while an export is in flight, and cleared on completion, error, start failure or
   * destroy so the next trim can pass the busy check.
   */
  private var running: Transformer? = null
  /**
   * Main-looper handler that every build, start and cancel goes through, so the busy check and the
   * writes to running happen on one thread.
   */
  private val main = android.os.Handler(android.os.Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("ObnotorMedia")

    AsyncFunction("trim") { source: String, startMs: Double, endMs: Double, promise: Promise ->
      val context =
        appContext.reactContext ?: return@AsyncFunction promise.reject(
          "E_NO_CONTEXT",
          "no React context to run the trim in",
          null,
        )

      val input: File? = when {
        source.startsWith("file://") ->
          android.net.Uri.parse(source).path?.let { File(it) }

        source.startsWith("/") ->
          File(source)

        else -> null
      }

      if (input == null || !input.isFile) {
        return@AsyncFunction promise.reject(
          "E_TRIM_SOURCE",
          "not a local video file: $source",
          null,
        )
      }

      // Fractions are truncated and a negative start becomes 0, so 1500.9..3200.2 gives
      // 1500..3200, while -20..0 gives 0..0 and is rejected as empty; the end is not clamped to
      // the video length.
      val start = startMs.toLong().coerceAtLeast(0)
      val end = endMs.toLong()

      if (end <= start) {
        return@AsyncFunction promise.reject(
          "E_TRIM_RANGE",
          "empty range $start..$end ms",
          null,
        )
      }

      val outDir = File(context.cacheDir, "obnotor-trim").apply { mkdirs() }
      // Old outputs are swept before the new name is made, so the fresh file is never deleted.
      sweep(outDir)
      val output = File(outDir, "trim_${System.currentTimeMillis()}.mp4")

      val clipped = EditedMediaItem.Builder(
        MediaItem.Builder()
          .setUri(android.net.Uri.fromFile(input))
          .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
              .setStartPositionMs(start)
              .setEndPositionMs(end)
              .build(),
          )
          .build(),
      ).build()

      // Build and start the transformer on the main thread and keep the
      // reference so destroy can cancel it; only one trim runs at a time.
      main.post {
        // Checked inside the post, where running is also set, so of two queued trims only the
        // first starts.
        if (running != null) {
          promise.reject("E_TRIM_BUSY", "another trim is already running", null)
          return@post
        }
        try {
          val transformer = Transformer.Builder(context)
            .experimentalSetTrimOptimizationEnabled(true)
            .addListener(object : Transformer.Listener {
              override fun onCompleted(composition: Composition, result: ExportResult) {
                running = null
                promise.resolve(
                  mapOf(
                    "outputPath" to output.absolutePath,
                    "durationMs" to result.durationMs.toDouble(),
                    // surfaced so callers can see whether the optimized path ran
                    "optimized" to (result.optimizationResult == ExportResult.OPTIMIZATION_SUCCEEDED),
                  ),
                )
              }

              override fun onError(
                composition: Composition,
                result: ExportResult,
                exception: ExportException,
              ) {
                running = null
                // Drops any partial MP4 so that failed exports leave no file in the cache.
                output.delete()
                promise.reject("E_TRIM_EXPORT", "trim failed: ${exception.message}", exception)
              }
            })
            .build()

          // Stored before start so that OnDestroy can cancel the export once it is under way.
          running = transformer
          transformer.start(clipped, output.absolutePath)
        } catch (t: Throwable) {
          running = null
          output.delete()
          promise.reject("E_TRIM_START", "trim could not start: ${t.message}", t)
        }
      }
    }

    // Cancel a running trim when the module is destroyed.
    OnDestroy {
      main.post {
        running?.cancel()
        running = null
      }
    }
  }

  // Drops anything older than a day from the trim dir.
  private fun sweep(dir: File) {
    // Files last modified more than a day ago are deleted, so one written 25 hours ago goes and
    // one from 23 hours ago stays; failed deletes are ignored.
    val cutoff = System.currentTimeMillis() - android.text.format.DateUtils.DAY_IN_MILLIS
    dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
  }
}
