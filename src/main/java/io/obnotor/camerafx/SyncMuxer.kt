package io.obnotor.camerafx

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * MediaMuxer that delays start until every expected track has been added.
 * Encoded buffers offered while pending are held, then flushed once started.
 */
class SyncMuxer(path: String) {
    private val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var expectedTracks = 2
    private var trackCount = 0
    private var started = false

    private class Held(val track: Int, val data: ByteArray, val ptsUs: Long, val flags: Int)
    private val held = ArrayList<Held>()
    private var heldBytes = 0L
    private companion object {
        // Upper bound on bytes held before the muxer starts; further samples are dropped.
        const val MAX_HELD_BYTES = 16L * 1024 * 1024
    }

    val isStarted @Synchronized get() = started

    @Synchronized fun setExpectedTracks(n: Int) {
        expectedTracks = n
        // Start now if every expected track already arrived.
        if (!started && trackCount >= n && trackCount > 0) begin()
    }

    private fun begin() {
        muxer.start(); started = true
        val info = MediaCodec.BufferInfo()
        for (h in held) {
            info.set(0, h.data.size, h.ptsUs, h.flags)
            try { muxer.writeSampleData(h.track, ByteBuffer.wrap(h.data), info) } catch (_: Exception) {}
        }
        held.clear()
        heldBytes = 0L
    }

    // Returns the track index, or -1 if the muxer already started.
    @Synchronized fun addTrack(format: MediaFormat): Int {
        // MediaMuxer refuses addTrack after start. writeSampleData ignores a -1 track.
        if (started) return -1
        val idx = muxer.addTrack(format)
        trackCount++
        if (trackCount >= expectedTracks) begin()
        return idx
    }

    @Synchronized fun writeSampleData(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (track < 0 || info.size <= 0) return
        if (started) {
            try { muxer.writeSampleData(track, buf, info) } catch (_: Exception) {}
        } else {
            // Checked per sample, so held bytes never exceed 16 MiB. A sample that would cross the
            // limit is lost for good, even if the muxer starts right after.
            if (heldBytes + info.size > MAX_HELD_BYTES) return // bound pre-start RAM (drop)
            val data = ByteArray(info.size)
            // Copies info.size bytes from buf's current position and advances it, so held samples
            // keep no reference to buf.
            buf.get(data)
            held.add(Held(track, data, info.presentationTimeUs, info.flags))
            heldBytes += info.size
        }
    }

    @Synchronized fun stop() {
        try { if (started) muxer.stop() } catch (_: Exception) {}
        try { muxer.release() } catch (_: Exception) {}
        started = false
    }
}
