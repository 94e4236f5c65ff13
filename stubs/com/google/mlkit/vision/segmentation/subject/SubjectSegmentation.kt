// Stand-in for ML Kit subject segmentation (served only as AARs, its model can't be had). It
// answers from its input: the subject is every pixel that, as it shows over the colour most of the
// image's border has, differs from that colour, each connected region of such pixels is one subject, and a blank image has
// none. The foreground bitmap keeps the subject's pixels on a transparent background.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.abs

object SubjectSegmentation {
  @JvmStatic
  fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(internal val foregroundBitmap: Boolean) {
  class Builder {
    private var foregroundBitmap = false

    fun enableForegroundBitmap() = apply { foregroundBitmap = true }

    fun build() = SubjectSegmenterOptions(foregroundBitmap)
  }
}

/** One subject that segmentation found. */
class Subject internal constructor()

class SubjectSegmentationResult internal constructor(val foregroundBitmap: Bitmap?, val subjects: List<Subject>)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi, Closeable {
  fun process(image: InputImage): Task<SubjectSegmentationResult> = Task<SubjectSegmentationResult>().apply {
    val bitmap = image.bitmap
    val w = bitmap.width
    val h = bitmap.height
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    val border = (0 until w).flatMap { listOf(px[it], px[(h - 1) * w + it]) } +
      (0 until h).flatMap { listOf(px[it * w], px[it * w + w - 1]) }
    val background = border.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
    val subject = BooleanArray(w * h) { differs(px[it], background) }

    // Each 8-connected region of subject pixels is one subject.
    val seen = BooleanArray(w * h)
    val stack = IntArray(w * h)
    var regions = 0
    for (start in 0 until w * h) {
      if (!subject[start] || seen[start]) continue
      regions++
      var top = 0
      stack[top++] = start
      seen[start] = true
      while (top > 0) {
        val p = stack[--top]
        val x = p % w
        val y = p / w
        for (ny in maxOf(y - 1, 0)..minOf(y + 1, h - 1)) for (nx in maxOf(x - 1, 0)..minOf(x + 1, w - 1)) {
          val q = ny * w + nx
          if (subject[q] && !seen[q]) { seen[q] = true; stack[top++] = q }
        }
      }
    }
    val foreground = if (!options.foregroundBitmap) null
      else Bitmap.createBitmap(IntArray(w * h) { if (subject[it]) px[it] else 0 }, w, h, Bitmap.Config.ARGB_8888)
    setResult(SubjectSegmentationResult(foreground, List(regions) { Subject() }))
  }

  override fun close() {}

  /** Whether [a], as it shows over the border colour [b] (source over, premultiplied), differs from [b]. */
  private fun differs(a: Int, b: Int): Boolean {
    val ka = Color.alpha(a) / 255f
    val kb = Color.alpha(b) / 255f
    fun channel(c: (Int) -> Int) = abs(ka * (c(a) - c(b) * kb))
    return maxOf(channel(Color::red), channel(Color::green), channel(Color::blue), ka * (1 - kb) * 255) > 32
  }
}
