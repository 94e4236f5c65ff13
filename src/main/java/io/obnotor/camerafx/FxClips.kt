package io.obnotor.camerafx

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The module's file functions: remuxes (a video with another file's audio, clips joined, a clip's
 * speed), a re-encode of a clip's audio with a duet clip mixed in ([DuetAudio]), and decode-draw-encode
 * passes that put a look (COMP_FS's grade) or an overlay image (OVERLAY_FS) on every frame. Each
 * writes a new MP4 through [SyncMuxer] in the cache folder, off the main thread.
 */
internal object FxClips {
    private const val US = 1_000_000L

    /** Runs [work] on its own thread; its file, or the failure's message, goes to [done]. */
    fun run(done: (String?, String?) -> Unit, work: () -> File) {
        thread(name = "fx-clip") {
            val file = try { work() } catch (e: Exception) { done(null, e.message ?: e.toString()); return@thread }
            done(file.absolutePath, null)
        }
    }

    /** One track of a file, on an extractor of its own (one selected track each). */
    private class Track(path: String, index: Int) {
        val x = MediaExtractor().apply { setDataSource(path); selectTrack(index) }
        val format: MediaFormat = x.getTrackFormat(index)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
        val video get() = mime.startsWith("video/")
        val durationUs get() = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else -1L
    }

    private fun tracks(path: String): List<Track> {
        val file = path.removePrefix("file://")
        if (!File(file).exists()) throw IOException("no file $path")
        val probe = MediaExtractor()
        val n = try { probe.setDataSource(file); probe.trackCount } finally { probe.release() }
        return (0 until n).map { Track(file, it) }
    }

    private fun video(tracks: List<Track>, path: String) = tracks.firstOrNull { it.video } ?: throw IOException("no video track in $path")

    private fun output(dir: File, tag: String) = File(dir, "fx-$tag-${System.currentTimeMillis()}.mp4")

    /** Ends [muxer]; [file] when it was started (every track added), else the failure. */
    private fun finish(muxer: SyncMuxer, file: File, what: String): File {
        val ok = muxer.isStarted
        muxer.stop()
        if (!ok) { file.delete(); throw IOException("$what: not every track was written") }
        return file
    }

    /**
     * Copies [t]'s samples from source time [fromUs] up to [untilUs] into [muxer]'s track [to], at
     * `shiftUs + (time - fromUs) / speed`; the end of what was written, on the output's clock.
     */
    private fun copy(t: Track, muxer: SyncMuxer, to: Int, fromUs: Long = 0, untilUs: Long = Long.MAX_VALUE, shiftUs: Long = 0, speed: Double = 1.0): Long {
        val size = if (t.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) t.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
        val buf = ByteBuffer.allocateDirect(size)
        val info = MediaCodec.BufferInfo()
        if (fromUs > 0) t.x.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var end = shiftUs
        var step = 0L
        while (true) {
            buf.clear()
            val n = t.x.readSampleData(buf, 0)
            if (n < 0) break
            val time = t.x.sampleTime
            if (time >= untilUs) break
            if (time >= fromUs) {
                val pts = shiftUs + ((time - fromUs) / speed).toLong()
                val key = t.x.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, n, pts, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                buf.position(0).limit(n)
                muxer.writeSampleData(to, buf, info)
                step = maxOf(pts - end, step)
                end = maxOf(end, pts)
            }
            if (!t.x.advance()) break
        }
        t.x.release()
        // The last sample lasts as long as the step before it.
        return end + step
    }

    /** (video, audio): the video's tracks with the audio file's first audio track, cut at the video's end. */
    fun mux(dir: File, videoPath: String, audioPath: String): File {
        val v = video(tracks(videoPath), videoPath)
        val a = tracks(audioPath).firstOrNull { it.mime.startsWith("audio/") } ?: throw IOException("no audio track in $audioPath")
        val file = output(dir, "mux")
        val muxer = SyncMuxer(file.path)
        val vt = muxer.addTrack(v.format)
        val at = muxer.addTrack(a.format)
        val end = if (v.durationUs > 0) v.durationUs else Long.MAX_VALUE
        copy(v, muxer, vt)
        copy(a, muxer, at, untilUs = end)
        return finish(muxer, file, "mux")
    }

    /**
     * (video, their clip, gain, offset in ms): the video with its own audio re-encoded, their clip's
     * audio mixed in at [gain] from [offsetMs] into their clip ([DuetAudio]); silence under it when the
     * video has no audio of its own.
     */
    fun muxDuet(dir: File, videoPath: String, clipPath: String, gain: Double, offsetMs: Int): File {
        val all = tracks(videoPath)
        val v = video(all, videoPath)
        val own = all.firstOrNull { it.mime.startsWith("audio/") }
        val rate = own?.format?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 44100
        val duet = DuetAudio(clipPath, rate)
        if (!duet.available) throw IOException("no audio in $clipPath")
        duet.gain = gain.toFloat()
        duet.seekTo(offsetMs.toLong())
        duet.paused = false
        val file = output(dir, "duet")
        val muxer = SyncMuxer(file.path)
        val vt = muxer.addTrack(v.format)
        val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        enc.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        enc.start()
        val pcm = Pcm(enc, muxer, rate)
        try {
            if (own != null) decodeMono(own) { chunk, n -> duet.mixInto(chunk, n); pcm.put(chunk, n) }
            else {
                // The video's length in silence, their audio mixed into it.
                val chunk = ByteArray(4096)
                var left = maxOf(v.durationUs, 0L) * rate / US * 2
                while (left > 0) {
                    val n = minOf(left, chunk.size.toLong()).toInt()
                    chunk.fill(0)
                    duet.mixInto(chunk, n)
                    pcm.put(chunk, n)
                    left -= n
                }
            }
            pcm.end()
        } finally {
            duet.release()
            try { enc.stop(); enc.release() } catch (_: Exception) {}
        }
        copy(v, muxer, vt)
        return finish(muxer, file, "duet mux")
    }

    /** PCM into an encoder, its output into the muxer ([EncoderOutput]). */
    private class Pcm(private val enc: MediaCodec, muxer: SyncMuxer, private val rate: Int) {
        private var samples = 0L
        private val out = EncoderOutput(enc, muxer)

        fun put(pcm: ByteArray, n: Int, flags: Int = 0) {
            var off = 0
            while (true) {
                val i = enc.dequeueInputBuffer(10_000L)
                if (i < 0) { out.drain(); continue }
                val buf = enc.getInputBuffer(i)!!
                buf.clear()
                val k = minOf(n - off, buf.remaining())
                buf.put(pcm, off, k)
                enc.queueInputBuffer(i, 0, k, samples * US / rate, if (off + k >= n) flags else 0)
                samples += k / 2
                off += k
                out.drain()
                if (off >= n) return
            }
        }

        fun end() {
            put(ByteArray(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            out.drainToEnd()
        }
    }

    /** Hands [dec] the extractor's next sample, or the end of the stream; true once the end is queued. */
    private fun feedDecoder(dec: MediaCodec, x: MediaExtractor): Boolean {
        val i = dec.dequeueInputBuffer(10_000L)
        if (i < 0) return false
        val n = x.readSampleData(dec.getInputBuffer(i)!!, 0)
        if (n < 0) { dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); return true }
        dec.queueInputBuffer(i, 0, n, x.sampleTime, 0)
        x.advance()
        return false
    }

    /** Decodes [t] to 16-bit PCM, downmixed to mono, a chunk at a time into [out]. */
    private fun decodeMono(t: Track, out: (ByteArray, Int) -> Unit) {
        val dec = MediaCodec.createDecoderByType(t.mime)
        dec.configure(t.format, null, null, 0)
        dec.start()
        var channels = if (t.format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) t.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        try {
            while (true) {
                if (!inputDone) inputDone = feedDecoder(dec, t.x)
                val o = dec.dequeueOutputBuffer(info, 10_000L)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) channels = dec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                if (o < 0) continue
                val buf = dec.getOutputBuffer(o)!!.order(java.nio.ByteOrder.LITTLE_ENDIAN)
                val frames = info.size / 2 / channels
                val mono = ByteArray(frames * 2)
                for (k in 0 until frames) {
                    var sum = 0
                    for (c in 0 until channels) sum += buf.getShort(info.offset + (k * channels + c) * 2).toInt()
                    val s = sum / channels
                    mono[k * 2] = s.toByte()
                    mono[k * 2 + 1] = (s shr 8).toByte()
                }
                dec.releaseOutputBuffer(o, false)
                if (frames > 0) out(mono, mono.size)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            try { dec.stop(); dec.release() } catch (_: Exception) {}
            t.x.release()
        }
    }

    /** (clips, lengths): the clips one after another, each [lengths]`[i]` seconds from its start (0 or missing: whole). */
    fun concat(dir: File, paths: List<String>, lengths: List<Double>): File {
        if (paths.isEmpty()) throw IOException("no clips")
        val clips = paths.map { tracks(it) }
        val first = clips[0]
        val file = output(dir, "concat")
        val muxer = SyncMuxer(file.path)
        // The first clip's tracks give the output's; a later clip takes each by kind.
        muxer.setExpectedTracks(first.size)
        val out = first.map { muxer.addTrack(it.format) to it.mime.substringBefore('/') }
        var offset = 0L
        for ((i, clip) in clips.withIndex()) {
            val keep = lengths.getOrNull(i)?.takeIf { it > 0 }?.let { (it * US).toLong() } ?: Long.MAX_VALUE
            var end = offset
            for ((track, kind) in out) {
                val t = clip.firstOrNull { it.mime.substringBefore('/') == kind } ?: continue
                end = maxOf(end, copy(t, muxer, track, untilUs = keep, shiftUs = offset))
            }
            offset = end
        }
        return finish(muxer, file, "concat")
    }

    /** (clip, speed): the video retimed, [speed] 2 playing twice as fast; the audio kept only at speed 1. */
    fun speed(dir: File, path: String, speed: Double): File {
        if (!(speed > 0)) throw IOException("speed must be above 0")
        val all = tracks(path)
        val v = video(all, path)
        val a = all.firstOrNull { it.mime.startsWith("audio/") }?.takeIf { speed == 1.0 }
        val file = output(dir, "speed")
        val muxer = SyncMuxer(file.path)
        muxer.setExpectedTracks(if (a != null) 2 else 1)
        val format = v.format
        if (v.durationUs > 0) format.setLong(MediaFormat.KEY_DURATION, (v.durationUs / speed).toLong())
        val vt = muxer.addTrack(format)
        val at = a?.let { muxer.addTrack(it.format) }
        copy(v, muxer, vt, speed = speed)
        if (a != null) copy(a, muxer, at!!)
        return finish(muxer, file, "speed")
    }

    /** (clip, look, brightness, contrast, saturation): COMP_FS's grade on every frame; the look is a filter name or a LUT image. */
    fun grade(dir: File, path: String, look: String, brightness: Double, contrast: Double, saturation: Double): File =
        redraw(dir, path, "look") { gl, _ ->
            gl.pass(FxGlShaders.COMP_FS)
            for (name in listOf("uScene", "uBlur", "uBgBlur")) gl.tex(name, gl.scene)
            val lut = if (look.contains('/')) gl.image(look) else 0
            gl.tex("uLut", lut)
            gl.u("uBright", brightness.toFloat()); gl.u("uContrast", contrast.toFloat()); gl.u("uSat", saturation.toFloat())
            GLES20.glUniform1i(gl.loc("uFilter"), filterCode(look))
            gl.u("uHasLut", if (lut != 0) 1f else 0f); gl.u("uLutIntensity", 1f); gl.u("uGradeChroma", 1f)
            gl.u("uPersonRect", 0f, 0f, 1f, 1f); gl.u("uMaskMap", 1f, 1f); gl.u("uGrainSize", 1f)
            gl.u("uFrameSize", gl.w.toFloat(), gl.h.toFloat()); gl.u("uTexel", 1f / gl.w, 1f / gl.h); gl.u("uSceneTexel", 1f / gl.w, 1f / gl.h)
            GlTargets.drawQuad(gl.program)
        }

    /** (clip, image, [x, y, width, height] of the frame, y down, start s, end s; end 0: to the end): the image burnt in. */
    fun overlays(dir: File, path: String, image: String, rect: List<Double>, start: Double, end: Double): File {
        if (rect.size != 4) throw IOException("the rect takes x, y, width, height")
        if (BitmapFactory.decodeFile(image.removePrefix("file://")) == null) throw IOException("no image $image")
        return redraw(dir, path, "overlay") { gl, ptsUs ->
            gl.pass(FxGlShaders.COPY_FS)
            gl.tex("uTex", gl.scene)
            gl.u("uFlipX", 0f)
            GlTargets.drawQuad(gl.program)
            val t = ptsUs / 1e6
            if (t < start || (end > 0 && t >= end)) return@redraw
            gl.pass(FxGlShaders.OVERLAY_FS, FxGlShaders.TRYON_VS, bind = false)
            gl.tex("uTex", gl.image(image))
            gl.u("uAlpha", 1f)
            val (x, y, w, h) = rect.map { it.toFloat() }
            GLES20.glUniformMatrix4fv(gl.loc("uMvp"), 1, false, GlTargets.rect(x, y, w, h), 0)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GlTargets.drawQuad(gl.program)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
    }

    /** The GL side of a redraw: the decoded frame upright in [scene], programs, uniforms, images. */
    private class Gl(val w: Int, val h: Int) {
        var scene = 0
        var program = 0
        private var unit = 0
        private val programs = HashMap<String, Int>()
        private val images = HashMap<String, Int>()

        fun pass(fs: String, vs: String = FxGlShaders.QUAD_VS, bind: Boolean = true) {
            if (bind) { GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); GLES20.glViewport(0, 0, w, h) }
            program = programs.getOrPut(fs) { glProgram(vs, fs) }
            GLES20.glUseProgram(program)
            unit = 0
        }

        fun loc(name: String) = GLES20.glGetUniformLocation(program, name)

        fun u(name: String, vararg v: Float) = when (v.size) {
            1 -> GLES20.glUniform1f(loc(name), v[0])
            2 -> GLES20.glUniform2f(loc(name), v[0], v[1])
            else -> GLES20.glUniform4f(loc(name), v[0], v[1], v[2], v[3])
        }

        fun tex(name: String, id: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
            GLES20.glUniform1i(loc(name), unit++)
        }

        fun image(path: String) = images.getOrPut(path) {
            val bmp = BitmapFactory.decodeFile(path.removePrefix("file://")) ?: return@getOrPut 0
            GlTargets.texture().also { GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0); bmp.recycle() }
        }
    }

    /**
     * Decode, draw, encode: each frame of [path]'s video through a surface texture, drawn upright
     * into a target, then [draw] into the encoder's input surface; the audio copied as it is.
     */
    private fun redraw(dir: File, path: String, tag: String, draw: (Gl, Long) -> Unit): File {
        val all = tracks(path)
        val v = video(all, path)
        val a = all.firstOrNull { it.mime.startsWith("audio/") }
        val w = v.format.getInteger(MediaFormat.KEY_WIDTH) and 1.inv()
        val h = v.format.getInteger(MediaFormat.KEY_HEIGHT) and 1.inv()
        val file = output(dir, tag)
        val muxer = SyncMuxer(file.path)
        muxer.setExpectedTracks(if (a != null) 2 else 1)
        // The audio's track first, so the muxer starts when the encoder names the video's format.
        val at = a?.let { muxer.addTrack(it.format) }
        val enc = surfaceEncoder(w, h)
        val input = enc.createInputSurface()
        enc.start()
        // An EGL context of this thread's own, drawing into the encoder's surface.
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE), 0, configs, 0, 1, IntArray(1), 0)
        val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        val surface = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, surface, surface, context)
        val gl = Gl(w, h)
        val oes = GlTargets.externalTexture()
        val callbacks = HandlerThread("fx-clip-frames").apply { start() }
        val frameReady = Semaphore(0)
        val st = SurfaceTexture(oes).apply { setOnFrameAvailableListener({ frameReady.release() }, Handler(callbacks.looper)) }
        val decoded = Surface(st)
        val dec = MediaCodec.createDecoderByType(v.mime)
        dec.configure(v.format, decoded, null, 0)
        dec.start()
        val target = GlTargets.create(w, h, GLES20.GL_UNSIGNED_BYTE)
        gl.scene = target[1]
        val matrix = FloatArray(16)
        val info = MediaCodec.BufferInfo()
        val out = EncoderOutput(enc, muxer)
        try {
            var inputDone = false
            while (true) {
                if (!inputDone) inputDone = feedDecoder(dec, v.x)
                val o = dec.dequeueOutputBuffer(info, 10_000L)
                if (o < 0) continue
                val ptsUs = info.presentationTimeUs
                val last = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                dec.releaseOutputBuffer(o, info.size > 0)
                if (info.size > 0 && frameReady.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                    st.updateTexImage()
                    st.getTransformMatrix(matrix)
                    // The frame upright into the scene target, then the pass over it.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0])
                    GLES20.glViewport(0, 0, w, h)
                    gl.pass(FxGlShaders.OES_FS, FxGlShaders.OES_VS, bind = false)
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes)
                    GLES20.glUniform1i(gl.loc("sTexture"), 0)
                    GLES20.glUniformMatrix4fv(gl.loc("uStMatrix"), 1, false, matrix, 0)
                    gl.u("uTexScale", 1f, 1f); gl.u("uMirror", 0f)
                    GlTargets.drawQuad(gl.program)
                    draw(gl, ptsUs)
                    EGLExt.eglPresentationTimeANDROID(display, surface, ptsUs * 1000)
                    EGL14.eglSwapBuffers(display, surface)
                }
                out.drain()
                if (last) break
            }
            enc.signalEndOfInputStream()
            out.drainToEnd()
            if (a != null) copy(a, muxer, at!!)
        } finally {
            for (c in listOf(dec, enc)) try { c.stop(); c.release() } catch (_: Exception) {}
            decoded.release()
            st.release()
            callbacks.quitSafely()
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            input.release()
        }
        return finish(muxer, file, tag)
    }
}
