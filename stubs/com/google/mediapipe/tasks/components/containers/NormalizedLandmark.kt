// Stand-in for MediaPipe Tasks' NormalizedLandmark (served only as an AAR): a point in 0..1 image
// coordinates.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark private constructor(private val x: Float, private val y: Float, private val z: Float) {
  fun x() = x

  fun y() = y

  companion object {
    @JvmStatic fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
  }
}
