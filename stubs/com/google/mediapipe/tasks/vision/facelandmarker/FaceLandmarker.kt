// Stand-in for MediaPipe Tasks' FaceLandmarker (served only as an AAR; its model can't be had). It
// finds no face in a frame unless a test hands it one through [found]; what it hands back follows
// the options (at most numFaces faces, matrices and blendshapes only when asked for).
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) {
  private var lastTs = Long.MIN_VALUE
  private var closed = false

  fun detectForVideo(image: MPImage, timestampMs: Long): FaceLandmarkerResult {
    check(!closed) { "closed" }
    require(timestampMs > lastTs) { "timestamps must increase" }
    lastTs = timestampMs
    val n = minOf(found.faceLandmarks().size, options.numFaces)
    return FaceLandmarkerResult(
      found.faceLandmarks().take(n),
      if (options.shapes) found.blendshapes.map { it.take(n) } else Optional.empty(),
      if (options.matrices) found.matrices.map { it.take(n) } else Optional.empty(),
    )
  }

  fun close() {
    closed = true
  }

  class FaceLandmarkerOptions private constructor(internal val numFaces: Int, internal val matrices: Boolean, internal val shapes: Boolean) {
    class Builder internal constructor() {
      private var numFaces = 1
      private var matrices = false
      private var shapes = false

      fun setBaseOptions(options: BaseOptions) = this

      fun setRunningMode(mode: RunningMode) = this

      fun setNumFaces(n: Int) = apply { numFaces = n }

      fun setOutputFacialTransformationMatrixes(on: Boolean) = apply { matrices = on }

      fun setOutputFaceBlendshapes(on: Boolean) = apply { shapes = on }

      fun build() = FaceLandmarkerOptions(numFaces, matrices, shapes)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  companion object {
    /** What the stand-in finds in every frame: no face, unless a test hands it one. */
    @JvmStatic var found = FaceLandmarkerResult.create(emptyList(), Optional.empty(), Optional.empty())

    @JvmStatic
    fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
  }
}

class FaceLandmarkerResult internal constructor(
  private val landmarks: List<List<NormalizedLandmark>>,
  internal val blendshapes: Optional<List<List<Category>>>,
  internal val matrices: Optional<List<FloatArray>>,
) {
  fun faceLandmarks() = landmarks

  fun faceBlendshapes() = blendshapes

  fun facialTransformationMatrixes() = matrices

  companion object {
    @JvmStatic
    fun create(
      landmarks: List<List<NormalizedLandmark>>,
      blendshapes: Optional<List<List<Category>>>,
      matrices: Optional<List<FloatArray>>,
    ) = FaceLandmarkerResult(landmarks, blendshapes, matrices)
  }
}
