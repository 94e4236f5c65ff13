/*
 * Runs the module's clip functions against in-memory clips rather than real media. clip() creates
 * an empty file and registers its tracks in ClipExtractor.clips under that path, and the
 * ClipExtractor shadow serves samples from there. The ClipMuxer shadow appends every added format
 * and written sample to static lists, and written() reads them back for one mime prefix. Payloads
 * are short strings kept as ISO-8859-1 bytes, which map one byte to one char both ways, so
 * assertions compare text. Both shadows keep companion state, so reset() clears it after each
 * test.
 */
package io.obnotor.camerafx

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import expo.modules.kotlin.AppContext
import io.obnotor.example.Host.Companion.settle
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** MediaExtractor over the clips a test adds: per path, tracks of (time in us, bytes) samples. */
@Implements(MediaExtractor::class)
class ClipExtractor {
  /**
   * Keyed by file path: each entry holds the tracks as (format, samples), and each sample is (time
   * in us, payload). It is shared by every extractor instance, so a test fills it before the
   * module opens the path.
   */
  companion object {
    val clips = HashMap<String, List<Pair<MediaFormat, List<Pair<Long, ByteArray>>>>>()
  }

  private var tracks = listOf<Pair<MediaFormat, List<Pair<Long, ByteArray>>>>()
  private var selected = 0
  /**
   * Index of the current sample within the selected track.
   */
  private var at = 0
  /**
   * Null once at passes the last sample; readSampleData and getSampleTime then return -1, which
   * marks the end of reading.
   */
  private val sample get() = tracks[selected].second.getOrNull(at)

  /**
   * An unregistered path throws IOException, which is how the tests reach the module's error
   * paths, e.g. "/no/such.mp4".
   */
  @Implementation fun setDataSource(path: String) { tracks = clips[path] ?: throw IOException("not a clip") }
  @Implementation fun getTrackCount() = tracks.size
  @Implementation fun getTrackFormat(i: Int) = tracks[i].first
  /**
   * Only one track is read at a time: selecting a track replaces the previous selection and
   * rewinds to its first sample.
   */
  @Implementation fun selectTrack(i: Int) { selected = i; at = 0 }
  @Implementation fun readSampleData(b: ByteBuffer, off: Int): Int {
    val s = sample ?: return -1
    // After the put, position is moved back to off and limit is set to the payload's end, so the
    // remaining range is exactly the sample.
    b.position(off); b.put(s.second); b.position(off).limit(off + s.second.size)
    return s.second.size
  }
  @Implementation fun getSampleTime() = sample?.first ?: -1L
  @Implementation fun getSampleFlags() = MediaExtractor.SAMPLE_FLAG_SYNC
  /**
   * Returns false once the index moves past the last sample; at keeps counting up from there, so
   * sample stays null.
   */
  @Implementation fun advance() = ++at < tracks[selected].second.size
  /**
   * Lands on the last sample at or before t, or on the first sample when t precedes them all. For
   * times 0, 40000 and 80000 with t = 50000, at is 1. mode is ignored.
   */
  @Implementation fun seekTo(t: Long, mode: Int) { at = tracks[selected].second.indexOfLast { it.first <= t }.coerceAtLeast(0) }
  @Implementation fun release() {}
}

/** MediaMuxer keeping each track's format and each sample written, in order. */
@Implements(MediaMuxer::class)
class ClipMuxer {
  companion object {
    /**
     * In addTrack order, so a format's index is its track number.
     */
    val formats = ArrayList<MediaFormat>()
    /**
     * (track, presentation time, payload decoded as ISO-8859-1).
     */
    val samples = ArrayList<Triple<Int, Long, String>>()
  }

  /**
   * The output file is created empty, so the path the module returns exists.
   */
  @Implementation fun __constructor__(path: String, format: Int) { File(path).writeText("") }
  /**
   * Returns the new index. The lock makes the append and the size read one step, so concurrent
   * callers get distinct indices.
   */
  @Implementation fun addTrack(f: MediaFormat) = synchronized(formats) { formats += f; formats.size - 1 }
  @Implementation fun start() {}
  @Implementation fun writeSampleData(track: Int, b: ByteBuffer, info: MediaCodec.BufferInfo) {
    // Copies info.size bytes starting at info.offset. The buffer's position is left after the
    // copied bytes.
    val bytes = ByteArray(info.size).also { b.position(info.offset); b.get(it) }
    synchronized(samples) { samples += Triple(track, info.presentationTimeUs, String(bytes, Charsets.ISO_8859_1)) }
  }
  @Implementation fun stop() {}
  @Implementation fun release() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClipExtractor::class, ClipMuxer::class])
class FxClipsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val runtime = AppContext(app).apply { install(ObnotorCameraFxModule()) }

  /**
   * Args go to the module as a list. The settled result carries value on success, or code and
   * message on rejection.
   */
  private fun call(fn: String, vararg args: Any?) = settle(runtime.call("ObnotorCameraFx", fn, args.toList()), 10_000)

  private fun video(durationUs: Long) = MediaFormat.createVideoFormat("video/avc", 64, 64).apply { setLong(MediaFormat.KEY_DURATION, durationUs) }

  private fun audio() = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)

  /** A clip file whose tracks are [tracks]: format, then (time, name) samples. */
  private fun clip(name: String, vararg tracks: Pair<MediaFormat, List<Pair<Long, String>>>): String {
    val f = File(app.cacheDir, name).apply { writeText("") }
    ClipExtractor.clips[f.path] = tracks.map { (fmt, s) -> fmt to s.map { it.first to it.second.toByteArray(Charsets.ISO_8859_1) } }
    return f.path
  }

  /** What the muxer got on the track of [mime]: (time, bytes) in order. */
  private fun written(mime: String): List<Pair<Long, String>> {
    // -1 when no format matches; no sample carries track -1, so the result is then empty.
    val track = ClipMuxer.formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith(mime) }
    return ClipMuxer.samples.filter { it.first == track }.map { it.second to it.third }
  }

  @After
  fun reset() {
    ClipExtractor.clips.clear()
    ClipMuxer.formats.clear()
    ClipMuxer.samples.clear()
  }

  @Test
  fun muxAudioTakesTheVideoAndTheOtherFilesAudioCutAtTheVideosEnd() {
    val v = clip("v.mp4", video(100_000) to listOf(0L to "V0", 33_333L to "V1", 66_666L to "V2"))
    val a = clip("a.m4a", audio() to listOf(0L to "A0", 50_000L to "A1", 100_000L to "A2"))
    assertTrue(File(call("muxAudio", v, a).value as String).exists())
    assertEquals(listOf(0L to "V0", 33_333L to "V1", 66_666L to "V2"), written("video/"))
    // A2 sits at 100 000 us, the video's duration, and is expected to be left out.
    assertEquals(listOf(0L to "A0", 50_000L to "A1"), written("audio/"))
  }

  @Test
  fun concatClipsJoinsEachAfterThePreviousKeptLength() {
    val one = clip("1.mp4", video(120_000) to listOf(0L to "a", 40_000L to "b", 80_000L to "c"), audio() to listOf(0L to "x"))
    val two = clip("2.mp4", video(80_000) to listOf(0L to "d", 40_000L to "e"))
    call("concatClips", listOf(one, two), listOf(0.05, 0.0)).value as String
    // The first clip loses c at 80 000 us, and the second clip's samples are expected to follow
    // from 80 000 us.
    assertEquals(listOf(0L to "a", 40_000L to "b", 80_000L to "d", 120_000L to "e"), written("video/"))
    assertEquals(listOf(0L to "x"), written("audio/"))
    // An empty clip list is rejected.
    assertEquals("E_CONCAT", call("concatClips", listOf<String>(), listOf<Double>()).code)
  }

  @Test
  fun changeSpeedRetimesTheVideoAndLeavesTheAudioOut() {
    val v = clip("s.mp4", video(90_000) to listOf(0L to "V0", 30_000L to "V1", 60_000L to "V2"), audio() to listOf(0L to "A0"))
    call("changeSpeed", v, 2.0).value as String
    // At speed 2.0 each time is halved, e.g. 30 000 becomes 15 000.
    assertEquals(listOf(0L to "V0", 15_000L to "V1", 30_000L to "V2"), written("video/"))
    // Only one format reaches the muxer, so the audio track was never added.
    assertEquals(1, ClipMuxer.formats.size)
    // The duration is halved too: 90 000 / 2.
    assertEquals(45_000L, ClipMuxer.formats[0].getLong(MediaFormat.KEY_DURATION))
    val slow = call("changeSpeed", v, 0.0)
    assertEquals("E_SPEED", slow.code)
    assertEquals("speed must be above 0", slow.message)
  }

  @Test
  fun muxDuetAudioMixesTheirClipIntoTheVideosOwnAudio() {
    // Builds 512 bytes holding 256 little-endian 16-bit samples, each equal to value.
    val pcm = { value: Int -> String(ByteArray(512) { if (it % 2 == 0) value.toByte() else (value shr 8).toByte() }, Charsets.ISO_8859_1) }
    val v = clip("mine.mp4", video(20_000) to listOf(0L to "V0"), audio() to listOf(0L to pcm(1000)))
    val theirs = clip("theirs.mp4", audio() to listOf(0L to pcm(500), 11_600L to pcm(500)))
    call("muxDuetAudio", v, theirs, 1.0, 0).value as String
    assertEquals(listOf(0L to "V0"), written("video/"))
    // 1000 from the video's own audio plus 500 from their clip at volume 1.0 is expected to give
    // 1500 in every sample. Empty writes are filtered out before comparing.
    assertEquals(listOf(0L to pcm(1500)), written("audio/").filter { it.second.isNotEmpty() })
  }

  @Test
  fun eachFunctionRejectsWithItsOwnCode() {
    val silent = clip("silent.mp4", video(10_000) to listOf(0L to "V0"))
    val noVideo = clip("a.m4a", audio() to listOf(0L to "A0"))
    val mux = call("muxAudio", silent, silent)
    assertEquals("E_MUX" to "no audio track in $silent", mux.code to mux.message)
    // The extractor throws on this unregistered path, and the module is expected to report that as
    // E_MUX.
    assertEquals("E_MUX", call("muxAudio", "/no/such.mp4", silent).code)
    assertEquals("E_MUX", call("muxDuetAudio", silent, silent, 1.0, 0).code)
    val look = call("applyLook", noVideo, "warm", 0.0, 1.0, 1.0)
    assertEquals("E_GRADE" to "no video track in $noVideo", look.code to look.message)
    val burn = call("burnOverlay", silent, "/no/image.png", listOf(0.1, 0.1), 0.0, 0.0)
    assertEquals("E_OVERLAYS" to "the rect takes x, y, width, height", burn.code to burn.message)
    // A well-formed four-value rect with an image path that doesn't exist still rejects under the
    // same code.
    assertEquals("E_OVERLAYS", call("burnOverlay", silent, "/no/image.png", listOf(0.1, 0.1, 0.2, 0.2), 0.0, 0.0).code)
  }
}
