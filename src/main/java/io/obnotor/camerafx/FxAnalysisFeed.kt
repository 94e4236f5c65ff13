package io.obnotor.camerafx

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.Surface
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Analysis image feed: delivers upright, optionally decimated ARGB_8888 bitmaps of the camera stream.
 *
 * **CPU mode** ([open]) — YUV_420_888 images from an [ImageReader] are sampled through the [orient]
 * transform and converted with integer BT.601 into one of two scratch bitmaps.
 *
 * **GPU mode** ([openGpu]) — [FxAnalysisGpu] does the same conversion and writes RGBA bytes that are
 * copied into the scratch bitmaps.
 *
 * [convertUpright] / [convertUprightGpu] run on the analysis convert worker; [debugCopyInto] may be
 * called from any thread.
 */
internal class FxAnalysisFeed private constructor(
    val width: Int, val height: Int,
    /** CPU mode only (null in GPU mode): the YUV source. */
    private val reader: ImageReader?,
    /** GPU mode only: the conversion. Null means CPU mode. */
    private val gpu: FxAnalysisGpu?,
    /** GPU mode only: posts a block onto the analysis convert worker (-> false: worker gone). */
    private val runOnConvert: ((Runnable) -> Boolean)?,
    /** The output short side this feed was opened to deliver; 0 or less disables decimation. */
    private val askedShort: Int,
) {
    /** Orientation transform applied by the conversion; null or invalid means no picture. */
    @Volatile var orient: Orient? = null

    /** Which device path this feed runs: "gpu" or "cpu". */
    val path: String get() = if (gpu != null) "gpu" else "cpu"

    /** The surface the camera session writes into: the reader's in CPU mode, the GPU converter's otherwise. */
    val surface: Surface get() = reader?.surface ?: gpu!!.surface

    /** The GPU converter's last error, if any. */
    val lastGpuError: String? get() = gpu?.lastError

    /**
     * Fixed-point (Q8) sampling step of the last upright size: 256 = every source pixel, 512 = every
     * second one, and so on. Written by [uprightSize].
     */
    @Volatile var decimationQ: Int = 256
        private set

    /** Size of the last converted picture. */
    @Volatile var uprightW: Int = 0
        private set
    @Volatile var uprightH: Int = 0
        private set

    /** Debug view toggle; false skips the snapshot copy. */
    @Volatile var wantDebug = false

    // Timing of the most recent conversion, in ms.
    @Volatile var msConvert: Float = 0f
        private set

    // GPU mode: timestamp returned by the GPU converter for the last converted frame.
    @Volatile var lastGpuTs = 0L
        private set
    /** The last GPU conversion returned no frame without reporting an error. */
    @Volatile var lastConvertSkipped = false
        private set

    /** Latest picture copy for [debugCopyInto]; guarded by [debugLock]. */
    private var debugBitmap: Bitmap? = null
    private val debugLock = Any()

    // Two scratch bitmaps in rotation, so the caller's previous bitmap is not overwritten by the
    // next conversion.
    private val bitmaps = arrayOfNulls<Bitmap>(2)
    private var which = 0
    private var rgba: ByteBuffer? = null
    private var pixels = IntArray(0)
    private var yArr = ByteArray(0)
    private var uArr = ByteArray(0)
    private var vArr = ByteArray(0)

    /** Reads the remaining bytes of [buf] into [into], growing it only when the plane is larger. */
    private fun take(buf: ByteBuffer, into: ByteArray): ByteArray {
        val n = buf.remaining()
        val ba = if (into.size >= n) into else ByteArray(n)
        buf.get(ba, 0, n)
        return ba
    }

    /** Sizes the pixel scratch and the bitmap in [slot] to uw×uh, reallocating only on change. */
    private fun ensureScratch(uw: Int, uh: Int, slot: Int): Bitmap {
        // pixels and rgba are sized together and shared by both slots. Only the bitmaps are per
        // slot. At 640×360, rgba is 921,600 bytes.
        if (pixels.size != uw * uh) {
            pixels = IntArray(uw * uh)
            rgba = ByteBuffer.allocateDirect(uw * uh * 4).order(ByteOrder.nativeOrder())
        }
        val old = bitmaps[slot]
        if (old == null || old.width != uw || old.height != uh) {
            old?.recycle()
            bitmaps[slot] = Bitmap.createBitmap(uw, uh, Bitmap.Config.ARGB_8888)
        }
        return bitmaps[slot]!!
    }

    /** Stamp an upright RGBA picture into the scratch bitmap + the debug snapshot copy (the shared tail of both modes). */
    private fun finishPicture(bmp: Bitmap, buf: ByteBuffer, uw: Int, uh: Int, t0: Long): Bitmap {
        (buf as Buffer).rewind()
        // copyPixelsFromBuffer reads from the buffer's position and advances it, hence the rewinds
        // around each copy.
        bmp.copyPixelsFromBuffer(buf)
        uprightW = uw; uprightH = uh; msConvert = (System.nanoTime() - t0) / 1e6f
        if (wantDebug) synchronized(debugLock) {
            var m = debugBitmap
            // The snapshot is reallocated only when the picture size changes. Callers of
            // debugCopyInto must match the current size or get false.
            if (m == null || m.width != uw || m.height != uh) { m?.recycle(); m = Bitmap.createBitmap(uw, uh, Bitmap.Config.ARGB_8888); debugBitmap = m }
            (buf as Buffer).rewind(); m.copyPixelsFromBuffer(buf); (buf as Buffer).rewind()
        }
        return bmp
    }

    /** The upright output size (even), derived from the decimation factor. Clamped to at least 16. */
    private fun uprightSize(o: Orient): IntArray {
        val sigMin = minOf(width, height).toFloat()
        val askedShort = askedShort
        // Decimate only when the frame's short side is at least DECIMATE_PAST × the asked short side.
        val dq = if (askedShort > 0 && sigMin >= askedShort * DECIMATE_PAST) {
            // Q8 step is the source short side over the asked one. Example: a 1920×1080 frame
            // asked for 360 passes 1080 ≥ 504 and gets dq = round(1080 / 360 × 256) = 768, a step
            // of three source pixels.
            Math.round(sigMin / askedShort * 256f)
        } else 256
        decimationQ = dq
        // Even, and >= 16.
        val uw = ((if (o.turned) height else width) * 256 / dq) and 1.inv()
        val uh = ((if (o.turned) width else height) * 256 / dq) and 1.inv()
        // The 16 floor is applied after the evening, and 16 is itself even, so the result stays
        // even.
        return intArrayOf(if (uw < 16) 16 else uw, if (uh < 16) 16 else uh)
    }

    fun close() { closeSource(); freePictures() }

    /**
     * Stops the source: closes the reader, detaches the GPU surface and releases the GPU converter —
     * on the convert worker when it still accepts work, else here.
     */
    fun closeSource() {
        // A failing reader close is swallowed so the GPU release below still runs.
        try { reader?.close() } catch (_: Exception) {}
        gpu?.let { g ->
            g.detachSurface()
            // If the worker refuses the post, or there is no poster, the release runs inline on
            // this thread with false instead of true.
            if (runOnConvert?.invoke(Runnable { g.release(true) }) != true) g.release(false)
        }
    }

    /** Picture buffers only — the bitmap pair and the debug snapshot. */
    fun freePictures() {
        for (i in bitmaps.indices) {
            bitmaps[i]?.recycle()
            bitmaps[i] = null
        }
        synchronized(debugLock) {
            debugBitmap?.recycle()
            debugBitmap = null
        }
    }

    /**
     * CPU-mode conversion (analysis convert worker): nearest-neighbour sampling of the YUV planes
     * through the [orient] transform, integer BT.601 to ARGB. Returns null when there is no valid
     * orientation or the image does not match this feed's size.
     */
    fun convertUpright(image: Image): Bitmap? {
        lastConvertSkipped = false
        val oo = orient ?: return null
        if (!oo.valid) return null
        // A frame of any other size cannot be indexed by this feed's geometry.
        if (image.width != width || image.height != height) return null
        val (uw, uh) = uprightSize(oo)
        // Read back what uprightSize just stored, so the loop uses the same step that sized uw and
        // uh.
        val dq = decimationQ
        // Hand the finished buffer to the OTHER scratch slot next time, so the caller's previous
        // bitmap is never the one we next write.
        val s = which; which = 1 - s
        val bmp = ensureScratch(uw, uh, s)
        val t0 = System.nanoTime()
        // Reused frame-buffer grab: no per-frame allocation.
        val planes = image.planes; val yP = planes[0]; val uP = planes[1]; val vP = planes[2]
        val yRS = yP.rowStride; val yPS = yP.pixelStride
        val uRS = uP.rowStride; val uPS = uP.pixelStride
        val vRS = vP.rowStride; val vPS = vP.pixelStride
        // take drains each plane buffer by reading all remaining bytes. The arrays only ever grow,
        // so bytes past the current plane's length keep older data.
        yArr = take(yP.buffer, yArr); uArr = take(uP.buffer, uArr); vArr = take(vP.buffer, vArr)
        val y = yArr; val u = uArr; val v = vArr
        // The picture loop: per extracted pixel, one IntArray store + integer BT.601. No float, no
        // ColorMatrix object, no resize pass.
        val pixels = pixels
        val maxY = height - 1; val maxX = width - 1
        val ax = oo.ax; val bx = oo.bx; val ay = oo.ay; val by = oo.by
        var o = 0
        for (dr in 0 until uh) {
            // Source step for output row dr. With dq = 768, row 1 maps to source offset 3 and row
            // 359 to 1077, still within a 1080-high frame.
            val rb = ((dr * dq) shr 8)                  // Q8 decimation: uw = width*256/dq keeps it in range
            // Both bases start from the corner selected by cx and cy (scaled by maxX and maxY) and
            // then move by the orient coefficients per output row and column.
            val baseX = bx * rb + oo.cx * maxX
            val baseY = rb * by + oo.cy * maxY
            for (dc in 0 until uw) {
                val mcq = dc * dq shr 8
                val col = baseX + mcq * ax
                val row = baseY + mcq * ay
                // Clamp to the frame edges.
                val mr = if (col < 0) 0 else (if (col > maxX) maxX else col)
                val mc = if (row < 0) 0 else (if (row > maxY) maxY else row)
                // Limited-range luma: subtract 16 and floor at 0, so values below 16 give black.
                // 1192 / 1024 ≈ 1.164 is the BT.601 luma gain.
                val Y = (y[mc * yRS + mr * yPS].toInt() and 255) - 16; val yc = if (Y < 0) 0 else Y
                // 4:2:0 chroma has one sample per 2×2 block, so halving the luma row and column
                // finds it.
                val hc = mc shr 1; val hr = mr shr 1
                val cb = (u[hc * uRS + hr * uPS].toInt() and 255) - 128
                val cr = (v[hc * vRS + hr * vPS].toInt() and 255) - 128
                // Chroma terms in Q10. For example, 1634 / 1024 ≈ 1.596 for Cr into red and 2066 /
                // 1024 ≈ 2.018 for Cb into blue.
                var rr = (1192 * yc + 1634 * cr) shr 10
                var gg = (1192 * yc - 400 * cb - 833 * cr) shr 10
                var bb = (1192 * yc + 2066 * cb) shr 10
                rr = if (rr < 0) 0 else if (rr > 255) 255 else rr
                gg = if (gg < 0) 0 else if (gg > 255) 255 else gg
                bb = if (bb < 0) 0 else if (bb > 255) 255 else bb
                // Native-order int store: the buffer's bytes read R, G, B, A.
                pixels[o++] = (bb shl 16) or (0xFF shl 24) or (gg shl 8) or rr
            }
        }
        val b = rgba ?: return null
        (b as Buffer).rewind(); b.asIntBuffer().put(pixels); (b as Buffer).rewind()
        return finishPicture(bmp, b, uw, uh, t0)
    }

    /** GPU-mode conversion entry (analysis convert worker): the fragment pass -> RGBA bytes -> ARGB_8888 bitmap. */
    fun convertUprightGpu(): Bitmap? {
        lastConvertSkipped = false
        val g = gpu ?: return null
        val oo = orient ?: return null
        if (!oo.valid) return null
        val (uw, uh) = uprightSize(oo)
        val s = which; which = 1 - s
        val bmp = ensureScratch(uw, uh, s)
        val b = rgba ?: return null
        val t0 = System.nanoTime()
        val ts = g.convert(oo, uw, uh, b)
        if (ts == null) {
            if (g.lastError == null) lastConvertSkipped = true // no error: the frame was skipped
            // Restoring which undoes the swap above, so the slot the caller still holds keeps
            // being skipped.
            which = s // nothing was written into this slot — next frame may reuse it
            return null
        }
        lastGpuTs = ts
        return finishPicture(bmp, b, uw, uh, t0)
    }

    /** Copy the latest debug picture into [into]. False when there is none or the sizes differ. Any thread. */
    fun debugCopyInto(into: Bitmap): Boolean = synchronized(debugLock) {
        val s = debugBitmap ?: return false
        if (into.width != s.width || into.height != s.height) return false
        // This allocates a full-frame array on every call while holding debugLock, so a conversion
        // finishing meanwhile waits on the lock.
        val px = IntArray(s.width * s.height)
        s.getPixels(px, 0, s.width, 0, 0, s.width, s.height)
        into.setPixels(px, 0, s.width, 0, 0, s.width, s.height)
        true
    }

    /** Posts a drain of the GPU converter onto the convert worker. */
    fun drainGpu() {
        val g = gpu ?: return
        runOnConvert?.invoke(Runnable { g.drain() })
    }

    companion object {
        /**
         * Upper bound on images the reader holds at once. Each acquired image must be closed or
         * the listener stops getting new ones.
         */
        private const val MAX_IMAGES = 3
        private const val GPU_SETUP_MS = 1500L
        /** Decimate only when the frame's short side is at least this multiple of the asked short side. */
        private const val DECIMATE_PAST = 1.4f
        const val SHORT_SIDE = 360

        /**
         * Picks an output size with the preview's aspect ratio: the smallest one whose short side
         * reaches [shortSide], else the largest matching one. Null when nothing matches.
         */
        fun chooseSize(chars: CameraCharacteristics?, preview: Size, shortSide: Int, gpu: Boolean = false): Size? {
            if (chars == null) return null
            val map: StreamConfigurationMap =
                chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
            val sizes = (if (gpu) map.getOutputSizes(SurfaceTexture::class.java)
            else map.getOutputSizes(ImageFormat.YUV_420_888)) ?: return null
            val aspect = preview.width.toFloat() / preview.height
            // The aspect tolerance is 0.02. 1920×1080 (1.778) matches a 1280×720 preview, but
            // 1440×1080 (1.333) does not.
            val sameAspect = sizes.filter { abs(it.width.toFloat() / it.height - aspect) < 0.02f }
            if (sameAspect.isEmpty()) return null
            // This picks the smallest area whose short side reaches shortSide. If none reaches it,
            // the largest same-aspect size is used instead.
            return sameAspect.filter { minOf(it.width, it.height) >= shortSide }
                .minByOrNull { it.width.toLong() * it.height }
                ?: sameAspect.maxByOrNull { it.width.toLong() * it.height }
        }

        /** CPU mode: a YUV_420_888 reader of [size]; each available frame is handed to [onImage] on [handler]. */
        fun open(size: Size, handler: Handler, shortSide: Int = 0, onImage: (ImageReader) -> Unit): FxAnalysisFeed {
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, MAX_IMAGES)
            reader.setOnImageAvailableListener({ r -> onImage(r!!) }, handler)
            return FxAnalysisFeed(size.width, size.height, reader, null, null, shortSide)
        }

        /**
         * GPU mode: creates the GPU converter on the convert worker and waits for it. Returns null and
         * reports the cause through [reason] when the worker is gone, setup times out or is refused.
         */
        @Throws(InterruptedException::class)
        fun openGpu(
            size: Size, handler: Handler, shortSide: Int, runOnConvert: (Runnable) -> Boolean,
            reason: (String) -> Unit, onFrame: () -> Unit,
        ): FxAnalysisFeed? {
            val latch = CountDownLatch(1)
            // made and why are written on the convert worker. They are only read after a
            // successful await, and countDown/await orders those writes before the reads.
            var made: FxAnalysisGpu? = null
            var why = "unknown"
            val posted = runOnConvert(Runnable {
                try {
                    made = FxAnalysisGpu.create(size.width, size.height) { why = it }
                } catch (e: Exception) {
                    why = "setup threw: ${e.message}"
                } finally {
                    latch.countDown()
                }
            })
            if (!posted) {
                reason("convert worker gone")
                return null
            }
            // On timeout, made may still be null here. The release is posted behind the setup
            // block on the same worker, so it sees whatever setup produced.
            if (!latch.await(GPU_SETUP_MS, TimeUnit.MILLISECONDS)) {
                // Setup may still finish; release whatever it made once it does.
                runOnConvert(Runnable { made?.release(true) })
                reason("setup took over 1500 ms")
                return null
            }
            val g = made
            if (g == null) {
                Log.w("example-camera-fx", "analysis GPU path refused: $why")
                reason(why)
                return null
            }
            // Frame callbacks go to handler. Conversion itself is still expected on the convert
            // worker.
            g.texture.setOnFrameAvailableListener({ onFrame() }, handler)
            return FxAnalysisFeed(size.width, size.height, null, g, runOnConvert, shortSide)
        }
    }
}
