package io.obnotor.cutout

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Video stickers: frames taken from a span of a video at a steady rate, each cut out and laid on a
 * square with an outline and a drop shadow, and overlays (such as a caption) drawn over frames
 * already made. Every frame is a PNG in the cache; JS gets the list of their URIs and hands it
 * back to overlayFrames.
 */
object StickerFrames {

    // Runs a task's listeners on the thread that completes it, so the worker can wait for them.
    private val direct = Executor { it.run() }

    /**
     * Reads frames at `fps` from `startMs` for `durationMs` (stopping at the video's end), cuts
     * each out when `cut` is set and lays it on a `side` x `side` square. Reports (done, total)
     * after each frame. A segmentation failure arrives wrapped in an ExecutionException.
     */
    fun videoFrames(
        context: Context,
        uri: String,
        options: FrameOptions,
        segmenter: () -> SubjectSegmenter,
        progress: (Int, Int) -> Unit,
    ): List<String> = MediaMetadataRetriever().use { retriever ->
        // The same convention as photos: "/" starts a filesystem path, anything else is a URI.
        try {
            if (uri.startsWith("/")) retriever.setDataSource(uri) else retriever.setDataSource(context, Uri.parse(uri))
        } catch (e: RuntimeException) {
            throw CutoutFailure("unreadable", "Could not open the video")
        }
        val length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()
        val end = (options.startMs + options.durationMs).let { if (length == null) it else minOf(it, length) }
        val total = Math.ceil((end - options.startMs) * options.fps / 1000).toInt()
        (0 until total).map { i ->
            val timeUs = (options.startMs * 1000 + i * 1_000_000 / options.fps).toLong()
            val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: throw CutoutFailure("unreadable", "Could not read the video at $timeUs us")
            val content = if (!options.cut) frame
            else await(segmenter().process(InputImage.fromBitmap(frame, 0))).foregroundBitmap
                ?: throw CutoutFailure("no_subject", "No subject found")
            write(context, sticker(content, options)).also { progress(i + 1, total) }
        }
    }

    /** Draws the overlay image over each frame, stretched to the frame, into new files. */
    fun overlayFrames(context: Context, frames: List<String>, overlay: String): List<String> {
        val layer = open(context, overlay)
        return frames.map { uri ->
            val frame = open(context, uri).copy(Bitmap.Config.ARGB_8888, true)
            Canvas(frame).drawBitmap(layer, null, Rect(0, 0, frame.width, frame.height), Paint(Paint.FILTER_BITMAP_FLAG))
            write(context, frame)
        }
    }

    /**
     * The content is scaled to fit inside the margin and the outline, and centred. The outline is
     * the content's alpha stamped around a circle of the outline's width, drawn white under the
     * content; the same shape, black at `shadowAlpha` and moved down by `shadowDrop`, is the shadow.
     */
    private fun sticker(content: Bitmap, o: FrameOptions): Bitmap {
        val side = o.side.toFloat()
        val edge = (o.edge * side).toFloat()
        val fit = side - 2 * (o.margin * side).toFloat() - 2 * edge
        val scale = fit / maxOf(content.width, content.height)
        val w = content.width * scale
        val h = content.height * scale
        val place = RectF((side - w) / 2, (side - h) / 2, (side + w) / 2, (side + h) / 2)

        val alpha = content.extractAlpha()
        val shape = Bitmap.createBitmap(o.side, o.side, Bitmap.Config.ALPHA_8)
        Canvas(shape).apply {
            drawBitmap(alpha, null, place, null)
            for (step in 0 until 16) {
                val a = step * Math.PI / 8
                drawBitmap(alpha, null, RectF(place).apply { offset(edge * cos(a).toFloat(), edge * sin(a).toFloat()) }, null)
            }
        }
        val out = Bitmap.createBitmap(o.side, o.side, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            val tint = Paint(Paint.FILTER_BITMAP_FLAG)
            tint.color = Color.argb((o.shadowAlpha * 255).roundToInt(), 0, 0, 0)
            drawBitmap(shape, 0f, (o.shadowDrop * side).toFloat(), tint)
            tint.color = Color.WHITE
            drawBitmap(shape, 0f, 0f, tint)
            drawBitmap(content, null, place, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        return out
    }

    private fun open(context: Context, uri: String): Bitmap {
        val u = if (uri.startsWith("/")) Uri.fromFile(File(uri)) else Uri.parse(uri)
        val bitmap = try {
            context.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        return bitmap ?: throw CutoutFailure("unreadable", "Could not open $uri")
    }

    private fun write(context: Context, bitmap: Bitmap): String {
        val out = File(context.cacheDir, "sticker-${UUID.randomUUID()}.png")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(out).toString()
    }

    // Waits for the task; its failure is thrown wrapped in an ExecutionException.
    private fun <T> await(task: Task<T>): T {
        val result = CompletableFuture<T>()
        task.addOnSuccessListener(direct) { result.complete(it) }
            .addOnFailureListener(direct) { result.completeExceptionally(it) }
        return result.get()
    }
}
