package io.obnotor.camerafx

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteOrder

/**
 * Decodes the audio track of their duet clip and mixes it into a 16-bit PCM buffer.
 * The decoded audio is downmixed to mono, resampled to [outRate] by linear interpolation and
 * added at the level of [gain]. While [paused] or [removed], or when the clip has no usable
 * audio, nothing is mixed.
 *
 * The decoded PCM is buffered and drained as the caller asks for output, so no clock is read here.
 */
class DuetAudio(private val path: String, private val outRate: Int) {
    private companion object { const val TAG = "obnotor-camera-fx" }

    // while paused nothing is mixed; the decoded audio stays buffered
    @Volatile var paused = true
    // volume factor applied to their clip
    @Volatile var gain = 1f
    // when true nothing is mixed
    @Volatile var removed = false

    private val lock = Any()
    private var extractor: MediaExtractor? = null
    private var decoder: MediaCodec? = null
    private var inRate = 44100
    private var channels = 1
    private var inputDone = false
    private var outputDone = false

    // decoded, random-access, mono 16-bit PCM buffer (start..end), resampled by a fractional read pos
    private var pending = ShortArray(0)
    private var pendingStart = 0
    private var pendingEnd = 0
    private var readPos = 0.0

    init {
        try {
            val x = MediaExtractor()
            // Kept at once, so release() frees it (and the decoder below) whichever step throws.
            extractor = x
            x.setDataSource(path.removePrefix("file://"))
            var idx = -1
            for (i in 0 until x.trackCount) {
                if (x.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) { idx = i; break }
            }
            if (idx < 0) {
                release()
                Log.i(TAG, "duet audio: their clip has no audio track")
            } else {
                x.selectTrack(idx)
                val f = x.getTrackFormat(idx)
                inRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                val d = MediaCodec.createDecoderByType(f.getString(MediaFormat.KEY_MIME)!!)
                decoder = d
                d.configure(f, null, null, 0)
                d.start()
                Log.i(TAG, "duet audio: ${f.getString(MediaFormat.KEY_MIME)} ${inRate}Hz x$channels")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "duet audio: could not open their clip", t)
            // Leaves decoder null, so available is false and mixInto is silent.
            release()
        }
    }

    private fun decodeMore(): Boolean {
        val x = extractor ?: return false
        val d = decoder ?: return false
        if (outputDone) return false
        val info = MediaCodec.BufferInfo()
        var tries = 0
        // At most 8 rounds, each waiting up to 2 ms per dequeue, so one call blocks only briefly.
        while (tries < 8) {
            if (!inputDone) {
                val i = d.dequeueInputBuffer(2_000L)
                if (i >= 0) {
                    val buf = d.getInputBuffer(i)!!
                    val n = x.readSampleData(buf, 0)
                    if (n < 0) {
                        d.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        d.queueInputBuffer(i, 0, n, x.sampleTime, 0)
                        x.advance()
                    }
                }
            }
            val o = d.dequeueOutputBuffer(info, 2_000L)
            when {
                o >= 0 -> {
                    val buf = d.getOutputBuffer(o)
                    if (buf != null && info.size > 0) {
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        val sb = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        // Output is taken as interleaved 16-bit PCM, so one frame is `channels`
                        // shorts.
                        val frames = sb.remaining() / channels
                        ensureRoom(frames)
                        for (k in 0 until frames) {
                            var sum = 0
                            for (c in 0 until channels) sum += sb.get(k * channels + c)
                            // Averages the channels; a stereo frame of 1000 and -200 becomes 400.
                            pending[pendingEnd++] = (sum / channels).toShort() // downmix to mono
                        }
                    }
                    d.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    // Returns after one output buffer so the caller can re-check how much is
                    // buffered.
                    return true
                }
                // A format change updates the rate and channel count used for later buffers and
                // later mixInto calls.
                o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val nf = d.outputFormat
                    inRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                }
            }
            // All input is queued and the decoder has nothing ready, so give up instead of
            // spending the remaining tries.
            if (inputDone && o == MediaCodec.INFO_TRY_AGAIN_LATER) return false
            tries++
        }
        return pendingEnd - pendingStart > 0
    }

    // make room before appending frames: move the live frames to the front of a larger array
    private fun ensureRoom(extra: Int) {
        if (pendingEnd + extra <= pending.size) return
        val live = pendingEnd - pendingStart
        // Doubling keeps appends amortised; the minimum still fits all live frames plus the new
        // ones.
        val grown = ShortArray(maxOf(pending.size * 2, live + extra + 4096))
        System.arraycopy(pending, pendingStart, grown, 0, live)
        pending = grown
        pendingStart = 0
        pendingEnd = live
    }

    val available: Boolean get() = decoder != null

    /** Mix their duet audio (linear-interpolated, resampled to [outRate]) into a mic's pcm
     *  buffer in place. Silent if unavailable, paused, or removed. */
    fun mixInto(pcm: ByteArray, len: Int, paused: Boolean = this.paused, removed: Boolean = this.removed) {
        // Checked before taking the lock, so a paused mix never waits on decoding.
        if (paused || removed) return
        val n = len / 2
        if (n <= 0) return
        synchronized(lock) {
            if (decoder == null) return
            // Input frames consumed per output sample; 44100 Hz into 48000 Hz gives 0.91875.
            val step = inRate.toDouble() / outRate
            val g = gain
            for (i in 0 until n) {
                // keep enough decoded frames ahead for the interpolation window [i0, i0+1]
                while (pendingEnd - pendingStart < readPos.toInt() + 2 && decodeMore()) { /* refill */ }
                val live = pendingEnd - pendingStart
                val i0 = readPos.toInt()
                // Once decoded audio runs out, the rest of pcm is left as the mic recorded it.
                if (live < 2 || i0 + 1 >= live) break
                val s0 = pending[pendingStart + i0]
                val s1 = pending[pendingStart + i0 + 1]
                // Linear interpolation between neighbouring frames; with s0 = 100, s1 = 200 and
                // readPos = 1.25 (i0 = 1), s is 125.
                val s = s0 + (s1 - s0) * (readPos - i0)
                // Reads a little-endian 16-bit sample. The low byte is masked so it does not
                // sign-extend, while the high byte keeps its sign through toInt().
                val cur = (pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)
                // Clamp so a loud sum saturates instead of wrapping to the opposite sign.
                val mixed = (cur + (s * g).toInt()).coerceIn(-32768, 32767)
                pcm[i * 2] = (mixed and 0xFF).toByte()
                pcm[i * 2 + 1] = ((mixed shr 8) and 0xFF).toByte()
                readPos += step
                val d = readPos.toInt()
                // Whole frames passed are dropped, leaving readPos below 1. With step 0.91875,
                // 0.91875 + 0.91875 = 1.8375 drops one frame and leaves 0.8375.
                if (d > 0) { pendingStart += d; readPos -= d } // drop consumed frames
            }
        }
    }

    /** Stops and frees the decoder and extractor. */
    fun release() {
        synchronized(lock) {
            // Each step is guarded separately so one failure does not skip freeing the rest.
            try { decoder?.stop() } catch (_: Throwable) {}
            try { decoder?.release() } catch (_: Throwable) {}
            try { extractor?.release() } catch (_: Throwable) {}
            decoder = null; extractor = null
        }
    }

    // flush the decoder, drop the buffered audio and seek the clip to [ms]
    fun seekTo(ms: Long) {
        synchronized(lock) {
            val x = extractor ?: return
            val d = decoder ?: return
            try {
                // The extractor works in microseconds. Playback resumes at the sync sample at or
                // before ms.
                x.seekTo(ms * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                d.flush()
                inputDone = false; outputDone = false
                pendingStart = 0; pendingEnd = 0; readPos = 0.0
            } catch (t: Throwable) {
                Log.w(TAG, "duet audio: seek failed", t)
            }
        }
    }
}
