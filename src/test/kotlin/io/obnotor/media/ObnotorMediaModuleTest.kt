/*
 * Runs the media module's trim on a sample MP4. It checks where the output lands, the duration
 * reported and stored in it, the sweep of old files, the refusal of a second trim while one runs,
 * and the error code for each bad input.
 */
package io.obnotor.media

import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import io.obnotor.example.writeSampleMp4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.IsoFile
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObnotorMediaModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorMediaModule()) }
  /**
   * Written afresh for each test instance in the app's files folder.
   */
  private val video = writeSampleMp4(File(app.filesDir, "in.mp4")) // 3 s at 10 fps, every frame a key frame

  private fun trim(vararg args: Any?) = settle(runtime.call("ObnotorMedia", "trim", args.toList()))

  @Test
  fun trimWritesTheRangeToTheTrimFolderAndSweepsOldFiles() {
    val dir = File(app.cacheDir, "obnotor-trim").apply { mkdirs() }
    // Last modified 25 hours ago, old enough that a trim deletes it.
    val old = File(dir, "old.mp4").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }

    val trimmed = trim("file://${video.absolutePath}", 500.0, 1500.0)

    @Suppress("UNCHECKED_CAST")
    val result = trimmed.value as Map<String, Any?>
    val out = File(result["outputPath"] as String)
    assertEquals(dir, out.parentFile)
    assertEquals(1000.0, result["durationMs"])
    assertEquals(true, result["optimized"])
    // The movie header stores duration in timescale units; times 1000 over the timescale gives
    // milliseconds, 1000 for the 500 to 1500 ms cut.
    assertEquals(1000L, IsoFile(out).use { it.movieBox.movieHeaderBox.let { h -> h.duration * 1000 / h.timescale } })
    assertFalse(old.exists())
  }

  @Test
  fun aCutBetweenFramesStartsAtTheKeyFrameAtOrBeforeIt() {
    // every frame is a key frame: 333..777 ms runs from the 300 ms frame to the end of the 700 ms one
    assertEquals(500.0, (trim(video.absolutePath, 333.0, 777.0).value as Map<*, *>)["durationMs"])
  }

  @Test
  fun aSecondTrimWhileOneRunsIsRefused() {
    // Both trims are issued without waiting; the second arrives while the first still runs.
    val first = runtime.call("ObnotorMedia", "trim", listOf(video.absolutePath, 0.0, 2000.0))
    val second = runtime.call("ObnotorMedia", "trim", listOf(video.absolutePath, 0.0, 1000.0))
    // a call rejected on the same queue: once it settles, both trims have been posted to the main looper
    val marker = runtime.call("ObnotorMedia", "trim", listOf("", 0.0, 1.0))
    while (!marker.settled) Thread.sleep(1)
    assertEquals("E_TRIM_BUSY", settle(second).code)
    assertEquals(null, settle(first).code)
  }

  @Test
  fun badInputsAreRejected() {
    assertEquals("E_TRIM_SOURCE", trim("content://media/1", 0.0, 1000.0).code)
    assertEquals("E_TRIM_SOURCE", trim(File(app.filesDir, "none.mp4").absolutePath, 0.0, 1000.0).code)
    assertEquals("E_TRIM_RANGE", trim(video.absolutePath, -500.0, 0.0).code)
    // A range starting past the 3 s end passes the range check and fails only at export.
    assertEquals("E_TRIM_EXPORT", trim(video.absolutePath, 5000.0, 6000.0).code) // past the video's end
    // A null context gives E_NO_CONTEXT.
    val lost = AppContext(null).apply { install(ObnotorMediaModule()) }
    assertEquals("E_NO_CONTEXT", settle(lost.call("ObnotorMedia", "trim", listOf(video.absolutePath, 0.0, 1000.0))).code)
  }
}
