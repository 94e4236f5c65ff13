// Stand-in for WebRTC's VideoFrame and JavaI420Buffer (the WebRTC SDK is served only as an AAR):
// a frame of I420 planes in Java byte buffers.
package org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: JavaI420Buffer, private val rotation: Int, private val timestampNs: Long) {
  fun release() = buffer.release()
}

class JavaI420Buffer private constructor(val width: Int, private val height: Int) {
  val strideY = width
  val strideU = (width + 1) / 2
  val strideV = strideU
  val dataY: ByteBuffer = ByteBuffer.allocateDirect(strideY * height)
  val dataU: ByteBuffer = ByteBuffer.allocateDirect(strideU * ((height + 1) / 2))
  val dataV: ByteBuffer = ByteBuffer.allocateDirect(strideV * ((height + 1) / 2))

  fun release() {}

  companion object {
    @JvmStatic fun allocate(width: Int, height: Int) = JavaI420Buffer(width, height)
  }
}
