// Stand-in for ML Kit's InputImage (ML Kit is served only as AARs): a bitmap, turned upright by
// the rotation it was taken with.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
  companion object {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
      if (rotationDegrees == 0) bitmap
      else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true),
    )
  }
}
