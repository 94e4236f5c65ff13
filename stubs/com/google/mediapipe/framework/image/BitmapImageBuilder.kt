// Stand-in for MediaPipe's BitmapImageBuilder (MediaPipe Tasks is served only as an AAR).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap.width, bitmap.height, bitmap, null)
}
