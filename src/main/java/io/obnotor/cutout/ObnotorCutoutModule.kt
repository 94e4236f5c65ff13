package io.obnotor.cutout

import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors

class ObnotorCutoutModule : Module() {

    // Created on first use by client(); released when the module is destroyed.
    private var segmenter: SubjectSegmenter? = null

    /**
     * One thread runs every job and every segmentation listener in submission order. As a result,
     * photo, video and overlay work never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun client(): SubjectSegmenter =
        segmenter ?: SubjectSegmentation.getClient(
            SubjectSegmenterOptions.Builder().enableForegroundBitmap().build(),
        ).also { segmenter = it }

    private fun cropToAlpha(src: Bitmap): Bitmap? {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // Anything with meaningful alpha is subject; this also keeps the anti-aliased rim.
                if (Color.alpha(px[row + x]) > 8) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // maxX stays at -1 only when no pixel passed the alpha test. A fully transparent mask then
        // becomes "no_subject".
        if (maxX < 0) return null
        // The bounds are inclusive, so minX 10 and maxX 19 give a width of 10.
        return Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1)
    }

    /**
     * Decode the photo, downsampled and rotated upright.
     *
     * - `inSampleSize` works in powers of two, so the decoded image can still be up to twice the
     *   target; the exact final downscale is applied through the matrix.
     * - Camera photos often store their rotation in EXIF rather than in the pixels, so the rotation
     *   is applied here, before segmentation.
     */
    private fun decode(context: Context, uri: String, maxSide: Int): Bitmap? {
        // A value starting with "/" is taken as a filesystem path. Anything else is parsed as a
        // URI with its own scheme.
        val u = if (uri.startsWith("/")) Uri.fromFile(java.io.File(uri)) else Uri.parse(uri)
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A failed bounds decode leaves the sizes at zero or below, and run() then rejects with
        // "unreadable".
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Integer division keeps halving while the next power of two still leaves the long side at
        // or above maxSide. For example, with a 4000 px side and maxSide 1024, 4000/2 = 2000
        // passes and 4000/4 = 1000 stops, so sample is 2.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = resolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null

        // Each decode consumes its stream, so EXIF is read from a third fresh stream. A null
        // stream falls back to normal orientation.
        val orientation = resolver.openInputStream(u)?.use {
            androidx.exifinterface.media.ExifInterface(it)
                .getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL,
                )
        } ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL

        val matrix = android.graphics.Matrix().apply {
            when (orientation) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                    postRotate(90f); postScale(-1f, 1f)
                }
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                    postRotate(270f); postScale(-1f, 1f)
                }
            }
        }
        val longEdge = Math.max(raw.width, raw.height).toFloat()
        if (longEdge > maxSide) {
            // This scales from the sampled size, not the original. In that example, 1024 / 2000 =
            // 0.512, so the 2000 px side becomes 1024. The scale is uniform, so applying it after
            // the rotation does not change the result.
            val s = maxSide / longEdge
            matrix.postScale(s, s)
        }
        // When there is no rotation and no downscale, the decoded bitmap is returned as is,
        // without a copy.
        return if (matrix.isIdentity) raw
        else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
    }

    /**
     * A missing or non-numeric value falls back to the default. Numbers from JavaScript may arrive
     * as any Number type.
     */
    private fun num(map: Map<String, Any?>, key: String, default: Double): Double =
        (map[key] as? Number)?.toDouble() ?: default

    // Asks Play services to install the segmentation module; the result is not awaited.
    fun requestModel(context: Context) {
        ModuleInstall.getClient(context).installModules(
            ModuleInstallRequest.newBuilder().addApi(client()).build(),
        )
    }

    fun run(context: Context, uri: String, maxSide: Int, promise: Promise) {
        // The requested size is clamped to 256..2048.
        val bitmap = try { decode(context, uri, maxSide.coerceIn(256, 2048)) } catch (e: Exception) { null }
        if (bitmap == null) {
            promise.reject("unreadable", "Could not open the photo", null)
            return
        }
        val segmenter = client()
        // Rotation is 0 because decode() has already turned the pixels upright.
        segmenter.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(worker) { result ->
                val mask = result.foregroundBitmap
                // A missing foreground bitmap is treated the same as an empty one.
                val cut = mask?.let { cropToAlpha(it) }
                if (cut == null) {
                    promise.reject("no_subject", "No subject found", null)
                    return@addOnSuccessListener
                }
                try {
                    // A random name keeps concurrent or repeated results from overwriting each
                    // other.
                    val out = File(context.cacheDir, "cutout-${UUID.randomUUID()}.png")
                    // PNG keeps the alpha channel. The quality argument is ignored for this
                    // lossless format.
                    FileOutputStream(out).use { cut.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    promise.resolve(
                        mapOf(
                            "uri" to Uri.fromFile(out).toString(),
                            "width" to cut.width,
                            "height" to cut.height,
                            "subjects" to result.subjects.size,
                        ),
                    )
                } catch (e: Exception) {
                    promise.reject("failed", e.message ?: "Could not write the cut-out", e)
                }
            }
            .addOnFailureListener(worker) { e -> handleFailure(context, segmenter, promise, e) }
    }

    /**
     * When segmentation fails because the module is missing (UNAVAILABLE), its install is requested
     * and the promise is rejected with "downloading", or "unavailable" if the request fails.
     * Any other failure rejects with "failed".
     */
    private fun handleFailure(context: Context, segmenter: SubjectSegmenter, promise: Promise, e: Exception) {
        if (e is MlKitException && e.errorCode == MlKitException.UNAVAILABLE) { // module not available yet
            // Either listener rejects, because this call's segmentation result is already lost.
            // Even a successful install request reports "downloading", and the caller has to try
            // again.
            ModuleInstall.getClient(context).installModules(
                    ModuleInstallRequest.newBuilder().addApi(segmenter).build(),
                )
                .addOnFailureListener { promise.reject("unavailable", it.message ?: "Model unavailable", it) }
                .addOnSuccessListener { promise.reject("downloading", "Getting the model", null) }
            return
        }
        promise.reject("failed", e.message ?: "Cut-out failed", e)
    }

    override fun definition() = ModuleDefinition {
        Name("ObnotorCutout")

        // Emitted as (done, total) while videoFrames works.
        Events("onProgress")

        // Always reports true.
        Function("isAvailable") {
            true
        }

        // Cuts out a run of frames from a video on the worker thread, reporting progress through
        // onProgress.
        AsyncFunction("videoFrames") { uri: String, options: Map<String, Any?>, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("failed", "No context", null)
                return@AsyncFunction
            }
            val o = FrameOptions(
                startMs = num(options, "startMs", 0.0),
                durationMs = num(options, "durationMs", 2000.0),
                fps = num(options, "fps", 12.0),
                side = num(options, "side", 512.0).toInt(),
                cut = num(options, "cut", 1.0) != 0.0,
                edge = num(options, "edge", 0.017578125),
                shadowDrop = num(options, "shadowDrop", 0.0078125),
                shadowAlpha = num(options, "shadowAlpha", 0.28),
                margin = num(options, "margin", 0.06),
            )
            worker.execute {
                try {
                    // The segmenter is passed as a lambda so that it is created only when a frame
                    // actually needs it.
                    val frames = StickerFrames.videoFrames(
                        context, uri, o, { client() }, { done, total ->
                            sendEvent("onProgress", mapOf("done" to done, "total" to total))
                        },
                    )
                    promise.resolve(frames)
                } catch (failure: CutoutFailure) {
                    promise.reject(failure.code, failure.message, failure)
                } catch (e: java.util.concurrent.ExecutionException) {
                    // A frame's cut-out failing with UNAVAILABLE means the module is missing: request
                    // it and report "downloading". Any other failure keeps its own message.
                    val cause = e.cause
                    // The MlKitException arrives wrapped, so its error code is read from the
                    // cause.
                    if (cause is MlKitException && cause.errorCode == MlKitException.UNAVAILABLE) {
                        requestModel(context)
                        promise.reject("downloading", "Getting the model", cause)
                    } else {
                        promise.reject("failed", cause?.message ?: "Cut-out failed", cause ?: e)
                    }
                } catch (e: Exception) {
                    promise.reject("failed", e.message ?: "Video sticker failed", e)
                }
            }
        }

        // Draws the overlay onto each frame on the worker thread.
        AsyncFunction("overlayFrames") { frames: List<String>, overlay: String, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("failed", "No context", null) ; return@AsyncFunction
            }
            worker.execute {
                try { promise.resolve(StickerFrames.overlayFrames(context, frames, overlay)) }
                catch (failure: CutoutFailure) { promise.reject(failure.code, failure.message, failure) }
                catch (e: Exception) { promise.reject("failed", e.message ?: "Could not draw the caption", e) }
            }
        }

        // Cuts the subject out of a photo on the worker thread.
        AsyncFunction("cutout") { uri: String, maxSide: Int, promise: Promise ->
            val context = appContext.reactContext
            if (context == null) {
                promise.reject("failed", "No context", null)
                return@AsyncFunction
            }
            // run() returns once segmentation has been started. Its listeners are queued back onto
            // the worker later, so other queued jobs can run in between.
            worker.execute { run(context, uri, maxSide, promise) }
        }

        // Release the segmenter and stop the worker.
        OnDestroy {
            // Closed on the worker after the jobs already queued, so none of them builds a new
            // segmenter or runs on a closed one. It is nulled after closing so that any later
            // client() call builds a new one instead of reusing a closed one.
            worker.execute {
                segmenter?.close()
                segmenter = null
            }
            // shutdown() still runs tasks that are already queued, but it accepts no new ones.
            worker.shutdown()
        }
    }
}
