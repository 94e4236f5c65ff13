// Stand-in for MediaPipe's ByteBufferExtractor (MediaPipe Tasks is served only as an AAR): the
// bytes of an output plane, from the start, in native order.
package com.google.mediapipe.framework.image

import java.nio.Buffer
import java.nio.ByteBuffer

object ByteBufferExtractor {
  @JvmStatic
  fun extract(image: MPImage): ByteBuffer = image.buffer!!.also { (it as Buffer).rewind() }
}
