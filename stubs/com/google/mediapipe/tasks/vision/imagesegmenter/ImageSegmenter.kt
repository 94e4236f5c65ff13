// Stand-in for MediaPipe Tasks' ImageSegmenter (served only as an AAR; its models can't be had). It
// answers from the frame: the person is where a pixel's colour differs from the frame's border
// colour. The selfie model gives that one confidence mask; a model read from a buffer (the
// multi-class model) gives six: background, hair, body skin, face skin, clothes, others, with the
// person under "others".
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import kotlin.math.abs

class ImageSegmenter private constructor(private val multiclass: Boolean) {
  private var lastTs = Long.MIN_VALUE
  private var closed = false

  fun segmentForVideo(image: MPImage, timestampMs: Long): ImageSegmenterResult {
    check(!closed) { "closed" }
    require(timestampMs > lastTs) { "timestamps must increase" }
    lastTs = timestampMs
    val bmp = image.bitmap!!
    val w = bmp.width
    val h = bmp.height
    val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
    var r = 0L; var g = 0L; var b = 0L; var n = 0
    for (y in 0 until h) for (x in 0 until w) {
      if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
      val p = px[y * w + x]
      r += (p shr 16) and 255; g += (p shr 8) and 255; b += p and 255; n++
    }
    val person = FloatArray(w * h) { i ->
      val p = px[i]
      val d = (abs(((p shr 16) and 255) - r / n) + abs(((p shr 8) and 255) - g / n) + abs((p and 255) - b / n)) / 765f
      ((d - 0.04f) / 0.08f).coerceIn(0f, 1f)
    }
    val planes = if (!multiclass) listOf(person)
      else listOf(FloatArray(w * h) { 1f - person[it] }) + List(4) { FloatArray(w * h) } + listOf(person)
    return ImageSegmenterResult(Optional.of(planes.map { plane ->
      val buf = ByteBuffer.allocateDirect(plane.size * 4).order(ByteOrder.nativeOrder())
      buf.asFloatBuffer().put(plane)
      MPImage(w, h, null, buf)
    }))
  }

  fun close() {
    closed = true
  }

  class ImageSegmenterOptions private constructor(internal val baseOptions: BaseOptions?) {
    class Builder internal constructor() {
      private var base: BaseOptions? = null

      fun setBaseOptions(options: BaseOptions) = apply { base = options }

      fun setRunningMode(mode: RunningMode) = this

      fun setOutputConfidenceMasks(on: Boolean) = this

      fun setOutputCategoryMask(on: Boolean) = this

      fun build() = ImageSegmenterOptions(base)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    @JvmStatic
    fun createFromOptions(context: Context, options: ImageSegmenterOptions) =
      ImageSegmenter(options.baseOptions?.modelAssetBuffer != null)
  }
}

class ImageSegmenterResult internal constructor(private val masks: Optional<List<MPImage>>) {
  fun confidenceMasks() = masks
}
