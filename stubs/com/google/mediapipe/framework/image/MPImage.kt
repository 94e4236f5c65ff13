// Stand-in for MediaPipe's image container (MediaPipe Tasks is served only as an AAR): a frame as
// a Bitmap, or a model's output plane as float bytes.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(val width: Int, val height: Int, internal val bitmap: Bitmap?, internal val buffer: ByteBuffer?) {
  fun close() {}
}
