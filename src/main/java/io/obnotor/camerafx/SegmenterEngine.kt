package io.obnotor.camerafx

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.Locale

/**
 * Person segmentation via the MediaPipe Image Segmenter in video mode.
 *
 * With only [modelAsset] (the selfie model by default) the last confidence mask is the
 * person mask, delivered as bytes by [segmentInto] or as floats by [segmentConfidence].
 * With [modelFile] set the model is read from that file instead, and [segmentClasses]
 * turns its confidence masks (0 background, 1 hair, 2 body skin, 3 face skin,
 * 4 clothes, 5 others) into four planes.
 *
 * Delegate: `cpu` and `gpu` pin it. `auto` uses the verdict remembered per
 * [Build.MODEL] and model. Without one it goes to CPU when no OpenCL library is visible
 * ([Companion.openClPresent]) or when the GPU canary of an earlier launch is still set;
 * otherwise it runs a trial: [TRIAL_WARMUP] + [TRIAL_N] timed frames on GPU, then the
 * same on CPU, keeping GPU only when it beats CPU by [TRIAL_GPU_MARGIN]. The canary is
 * committed once the GPU instance is built and cleared when its timed frames are done or the
 * engine is closed before them, so only a launch that dies during them leaves it set.
 */
class SegmenterEngine(
    context: Context,
    private val modelAsset: String = "models/selfie_segmenter.tflite",
    /**
     * Path to a `.tflite` file outside assets. When set it takes precedence over
     * [modelAsset], and a missing or bad file surfaces through [lastError] like any
     * other load failure.
     */
    private val modelFile: String? = null,
    /**
     * `cpu` (default) · `gpu` · `auto` — see the class doc for what `auto` measures
     * ([delegateVerdict]). `gpu`/`cpu` are pinned: no trial runs, no verdict is remembered.
     */
    val delegateMode: String = "cpu",
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Only the file name is used, so two model files with the same name in different directories
     * share one remembered delegate and canary.
     */
    private val modelName = modelFile?.substringAfterLast('/') ?: modelAsset.substringAfterLast('/')
    /** True when the model comes from [modelFile], i.e. the multi-class model. */
    val isMulticlass: Boolean = modelFile != null

    // Both the remembered delegate and the abort canary are keyed per device model and
    // segmentation model.
    private val prefsKey = "seg_delegate:${Build.MODEL}:$modelName"
    private val canaryKey = "seg_gpu_canary:${Build.MODEL}:$modelName"

    @Volatile
    private var closed = false

    /** Confidence masks in the last result. */
    @Volatile
    var classCount: Int = 0
        private set

    /** Null after a successful frame; otherwise a one-line reason for the last failure. */
    @Volatile
    var lastError: String? = null
        private set

    /** Frames segmented successfully so far. */
    @Volatile
    var framesSegmented: Int = 0
        private set

    /** `gpu` | `cpu` | `none` — what is actually running. */
    @Volatile
    var delegate: String = "none"
        private set

    /**
     * How that was decided:
     * `pinned …` · `no OpenCL -> cpu` · `remembered gpu` · `remembered cpu`
     * · `gpu aborted last launch -> cpu` · `trial` · `trial: gpu|cpu c/N` · `gpu refused -> cpu`
     * · `gpu Xms, cpu failed to load -> gpu` · `gpu Xms vs cpu Yms -> …`.
     */
    @Volatile
    var delegateVerdict: String = "none"
        private set

    // A trial in flight. [TRIAL_GPU] → [TRIAL_CPU] → [TRIAL_DONE]; [TRIAL_NONE] = no trial.
    private var trialPhase = TRIAL_NONE
    private var trialCount = 0
    private var trialSumMs = 0f

    /** The GPU instance, kept while the CPU one is timed. */
    private var trialGpu: ImageSegmenter? = null

    /** Mean of the GPU timing, for [finishTrial]'s line. */
    private var trialGpuMs = -1f

    private var segmenter: ImageSegmenter?

    val available: Boolean get() = segmenter != null

    /** The hair mask is class 1 of a result with at least five masks. */
    val hasHairChannel: Boolean get() = classCount >= 5

    init {
        val auto = delegateMode == "auto"
        val remembered = if (auto) prefs.getString(prefsKey, null) else null
        // Still set from an earlier launch: that launch died during the GPU trial.
        val canaryLeft = auto && prefs.getBoolean(canaryKey, false)
        var mode: String? = delegateMode
        var trial = false
        delegateVerdict = when {
            !auto -> "pinned $delegateMode"
            // Any other stored value falls through to the canary and OpenCL checks.
            remembered == "gpu" || remembered == "cpu" -> {
                mode = remembered
                "remembered $remembered"
            }
            canaryLeft -> {
                // Remembering `cpu` means later launches take the remembered branch before the
                // canary is read again.
                remember("cpu")
                mode = "cpu"
                "gpu aborted last launch -> cpu"
            }
            openClPresent() -> {
                trial = true
                mode = "gpu"
                "trial"
            }
            else -> {
                remember("cpu")
                mode = "cpu"
                "no OpenCL -> cpu"
            }
        }
        // Any pinned value other than `cpu` takes the GPU branch.
        segmenter = if (mode == "cpu") {
            try {
                build(Delegate.CPU).also { delegate = "cpu" }
            } catch (e: Throwable) {
                lastError = "load: ${e.message ?: e.javaClass.simpleName}"
                null
            }
        } else {
            try {
                build(Delegate.GPU).also {
                    delegate = "gpu"
                    if (trial) {
                        trialPhase = TRIAL_GPU
                        // commit() writes synchronously, so the canary is on disk before the first
                        // GPU frame runs. With apply() a crash during those frames could lose the
                        // write, and the next launch would try the GPU again.
                        prefs.edit().putBoolean(canaryKey, true).commit()
                    }
                }
            } catch (e: Throwable) {
                // GPU refused to load: fall back to CPU.
                try {
                    build(Delegate.CPU).also {
                        delegate = "cpu"
                        lastError = "gpu delegate refused: ${e.message ?: e.javaClass.simpleName}"
                        // finishTrial sets TRIAL_DONE, so no frame is timed. It also remembers
                        // `cpu`, so later `auto` launches skip the trial.
                        if (trial) finishTrial("cpu", "gpu refused -> cpu")
                    }
                } catch (e1: Throwable) {
                    lastError = "load: ${e1.message ?: e1.javaClass.simpleName}"
                    null
                }
            }
        }
    }

    /**
     * Locale.US keeps the decimal point a dot in [delegateVerdict] on any device locale.
     */
    private fun fmtMs(v: Float) = String.format(Locale.US, "%.1f", v)

    private fun remember(keep: String) {
        prefs.edit().putString(prefsKey, keep).apply()
    }

    private fun finishTrial(keep: String, why: String) {
        trialPhase = TRIAL_DONE
        remember(keep)
        delegateVerdict = why
        Log.i("obnotor-camera-fx", "segmenter delegate: $why (remembered for ${Build.MODEL})")
    }

    /** One detection, timed while a decision is pending. */
    private fun segmentTimed(image: MPImage, timestampMs: Long): ImageSegmenterResult {
        val seg = segmenter ?: throw IllegalStateException("no segmenter")
        val t0 = System.nanoTime()
        // VIDEO mode expects each call's timestamp to be larger than the last. A rejected call
        // throws and ends up in [lastError].
        val result = seg.segmentForVideo(image, timestampMs)
        // Timing happens only while a trial phase is active. After TRIAL_DONE, frames run untimed.
        if (trialPhase == TRIAL_GPU || trialPhase == TRIAL_CPU) {
            trialStep((System.nanoTime() - t0) / 1_000_000f)
        }
        return result
    }

    private fun trialStep(ms: Float) {
        val n = ++trialCount
        // Each phase counts from 1. Frames 1–3 are untimed, and frames 4–13 are summed, so `done`
        // reaches [TRIAL_N] on frame 13.
        if (n <= TRIAL_WARMUP) return
        trialSumMs += ms
        val done = n - TRIAL_WARMUP
        delegateVerdict = "trial: ${if (trialPhase == TRIAL_GPU) "gpu" else "cpu"} $done/$TRIAL_N"
        if (done < TRIAL_N) return
        val mean = trialSumMs / done
        if (trialPhase == TRIAL_GPU) {
            trialGpuMs = mean
            // The GPU ran its timed frames; the canary is no longer needed.
            prefs.edit().putBoolean(canaryKey, false).apply()
            // The CPU instance is built only now, so the GPU one alone ran the GPU phase. A CPU
            // load failure ends the trial instead of throwing.
            val cpu = runCatching { build(Delegate.CPU) }.getOrNull()
            if (cpu == null) {
                // Nothing to compare against: keep the GPU.
                finishTrial("gpu", "gpu ${fmtMs(mean)}ms, cpu failed to load -> gpu")
                return
            }
            // The GPU instance is kept open, not closed, so it can be put back without a rebuild
            // if it wins.
            trialGpu = segmenter // the gpu instance, kept in case it wins
            segmenter = cpu
            delegate = "cpu"
            trialPhase = TRIAL_CPU
            // Resetting the counters makes the CPU phase discard its own [TRIAL_WARMUP] frames and
            // sum from zero.
            trialCount = 0
            trialSumMs = 0f
            return
        }
        // Both timings are in hand. GPU has to win by more than the margin to be kept.
        val cpuMs = mean
        // With CPU at 20 ms the bar is 18 ms: a GPU mean of 17 ms keeps the GPU, while 19 ms keeps
        // the CPU.
        val keepGpu = trialGpuMs < cpuMs * TRIAL_GPU_MARGIN
        val keep = if (keepGpu) "gpu" else "cpu"
        if (keepGpu) {
            // gpu won: close the cpu instance and switch back.
            runCatching { segmenter?.close() }
            segmenter = trialGpu
        } else {
            // cpu won: it is already running, the gpu instance goes.
            runCatching { trialGpu?.close() }
        }
        trialGpu = null
        delegate = keep
        finishTrial(keep, "gpu ${fmtMs(trialGpuMs)}ms vs cpu ${fmtMs(cpuMs)}ms -> $keep")
    }

    private fun build(d: Delegate): ImageSegmenter {
        val builder = BaseOptions.builder().setDelegate(d)
        if (modelFile != null) {
            // The mapping stays valid after the file is closed, so `use` can close it here. The
            // whole file is mapped read-only.
            RandomAccessFile(modelFile, "r").use { file ->
                builder.setModelAssetBuffer(file.channel.map(FileChannel.MapMode.READ_ONLY, 0L, file.length()))
            }
        } else {
            builder.setModelAssetPath(modelAsset)
        }
        return ImageSegmenter.createFromOptions(
            appContext,
            ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(builder.build())
                .setRunningMode(RunningMode.VIDEO)
                .setOutputConfidenceMasks(true)
                .setOutputCategoryMask(false)
                .build(),
        )
    }

    /** The last confidence mask as floats, in [scratch] when it is big enough. */
    fun segmentConfidence(bitmap: Bitmap, scratch: FloatArray, timestampMs: Long): Pair<MaskDims, FloatArray>? {
        if (segmenter == null || closed) return null
        return try {
            val outputs = segmentTimed(BitmapImageBuilder(bitmap).build(), timestampMs)
                .confidenceMasks()
                .orElse(null)
            // No masks means null with [lastError] and [classCount] left untouched.
            if (outputs.isNullOrEmpty()) return null
            classCount = outputs.size
            try {
                val conf = outputs[outputs.size - 1]
                val w = conf.width
                val h = conf.height
                val n = w * h
                // The caller must use the returned array, which may be new, and read only its
                // first w × h entries. For example, 256×256 needs 65536 floats.
                val array = if (scratch.size >= n) scratch else FloatArray(n)
                ByteBufferExtractor.extract(conf).asFloatBuffer().get(array, 0, n)
                framesSegmented++
                lastError = null
                MaskDims(w, h) to array
            } finally {
                // This runs on every exit from the inner try, including early returns, so every
                // mask is closed.
                outputs.forEach { runCatching { it.close() } }
            }
        } catch (e: Throwable) {
            lastError = "segment: ${e.message ?: e.javaClass.simpleName}"
            null
        }
    }

    /**
     * Multi-class path: four planes of `width × height` — 0 person (1 − background),
     * 1 hair, 2 clothes (with "others" folded in when present), 3 skin (body + face).
     * [planes] is reused when it holds four planes big enough, else new ones are returned.
     */
    fun segmentClasses(bitmap: Bitmap, planes: Array<FloatArray>, timestampMs: Long): Pair<MaskDims, Array<FloatArray>>? {
        if (segmenter == null || closed) return null
        return try {
            val outputs = segmentTimed(BitmapImageBuilder(bitmap).build(), timestampMs)
                .confidenceMasks()
                .orElse(null)
            if (outputs.isNullOrEmpty()) return null
            classCount = outputs.size
            try {
                // The early return still closes the masks. [classCount] is already set, so
                // [hasHairChannel] reflects this result.
                if (outputs.size < 5) {
                    lastError = "not a multi-class model: ${outputs.size} masks"
                    return null
                }
                val w = outputs[0].width
                val h = outputs[0].height
                for (c in 1 until 5) {
                    if (outputs[c].width != w || outputs[c].height != h) {
                        lastError = "class $c mask ${outputs[c].width}x${outputs[c].height} != ${w}x$h"
                        return null
                    }
                }

                val n = w * h
                // Reused only when there are exactly four planes and each holds at least w × h
                // floats. Otherwise all four are new.
                val out = if (planes.size == 4 && planes.all { it.size >= n }) planes else Array(4) { FloatArray(n) }
                val c0 = ByteBufferExtractor.extract(outputs[0]).asFloatBuffer()
                val hair = ByteBufferExtractor.extract(outputs[1]).asFloatBuffer()
                val body = ByteBufferExtractor.extract(outputs[2]).asFloatBuffer()
                val face = ByteBufferExtractor.extract(outputs[3]).asFloatBuffer()
                val clothes = ByteBufferExtractor.extract(outputs[4]).asFloatBuffer()
                // A sixth mask of a different size is ignored, and clothes stand alone.
                val others = if (outputs.size > 5 && outputs[5].width == w && outputs[5].height == h) {
                    ByteBufferExtractor.extract(outputs[5]).asFloatBuffer()
                } else {
                    null
                }

                val ch0 = out[0]
                val ch1 = out[1]
                val ch2 = out[2]
                val ch3 = out[3]
                for (i in 0 until n) {
                    // A background of 0.2 gives a person value of 0.8.
                    ch0[i] = 1f - c0.get(i) // person = 1 − background
                    ch1[i] = hair.get(i)
                    // The sum is capped at 1: clothes 0.7 plus others 0.5 gives 1.0.
                    ch2[i] = if (others != null) minOf(clothes.get(i) + others.get(i), 1f) else clothes.get(i)
                    // Both skin classes share one plane.
                    ch3[i] = minOf(body.get(i) + face.get(i), 1f)
                }
                framesSegmented++
                lastError = null
                MaskDims(w, h) to out
            } finally {
                outputs.forEach { runCatching { it.close() } }
            }
        } catch (e: Throwable) {
            lastError = "segment: ${e.message ?: e.javaClass.simpleName}"
            null
        }
    }

    /** The last confidence mask quantised to bytes in [out]; returns the mask's size. */
    fun segmentInto(bitmap: Bitmap, out: ByteArray, timestampMs: Long): MaskDims? {
        if (segmenter == null || closed) return null
        return try {
            val outputs = segmentTimed(BitmapImageBuilder(bitmap).build(), timestampMs)
                .confidenceMasks()
                .orElse(null)
            if (outputs.isNullOrEmpty()) return null
            classCount = outputs.size
            try {
                val conf = outputs[outputs.size - 1]
                val w = conf.width
                val h = conf.height
                val n = w * h
                // A short buffer fails the frame without writing any byte. [framesSegmented] is
                // unchanged.
                if (out.size < n) {
                    lastError = "mask is ${w}x$h; buffer holds ${out.size}"
                    return null
                }
                val buffer = ByteBufferExtractor.extract(conf).asFloatBuffer()
                // Confidence 0..1 to an unsigned byte, clamped at both ends.
                for (i in 0 until n) {
                    val v = buffer.get(i)
                    // Values are truncated: 0.5 gives 127. 255 is stored as the signed byte -1, so
                    // readers need `and 0xFF`.
                    out[i] = (if (v <= 0f) 0 else if (v >= 1f) 255 else (v * 255f).toInt()).toByte()
                }
                framesSegmented++
                lastError = null
                MaskDims(w, h)
            } finally {
                outputs.forEach { runCatching { it.close() } }
            }
        } catch (e: Throwable) {
            lastError = "segment: ${e.message ?: e.javaClass.simpleName}"
            null
        }
    }

    fun close() {
        // Set first, so segment calls made after this return null instead of using a closed
        // instance.
        closed = true
        runCatching { segmenter?.close() }
        // Closed before the GPU's timed frames are done: this launch didn't die, so the canary goes.
        if (trialPhase == TRIAL_GPU) prefs.edit().putBoolean(canaryKey, false).apply()
        // Mid-trial the GPU instance waits here.
        runCatching { trialGpu?.close() }
        trialGpu = null
    }

    companion object {
        private const val PREFS = "obnotor-camera-fx"

        private const val TRIAL_NONE = -1
        private const val TRIAL_GPU = 0
        private const val TRIAL_CPU = 1
        private const val TRIAL_DONE = 2
        // Detections discarded before timing, per delegate.
        private const val TRIAL_WARMUP = 3
        private const val TRIAL_N = 10
        // GPU is kept only when its mean is below this fraction of CPU's; a near-tie goes to CPU.
        private const val TRIAL_GPU_MARGIN = 0.9f

        /**
         * Whether an OpenCL driver library is present under the `/vendor`, `/system`
         * and `/odm` library roots. Used by the `auto` choice before trying the GPU.
         */
        fun openClPresent(): Boolean {
            val roots = listOf(
                "/vendor/lib64",
                "/vendor/lib",
                "/system/vendor/lib64",
                "/system/vendor/lib",
                "/system/lib64",
                "/system/lib",
                "/odm/lib64",
                "/odm/lib",
            )
            // Either library name counts as present. Only existence is checked, not whether the
            // library loads.
            return roots.any { File(it, "libOpenCL.so").exists() || File(it, "libOpenCL.so.1").exists() }
        }
    }
}
