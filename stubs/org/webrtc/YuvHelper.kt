// Stand-in for WebRTC's YuvHelper (the WebRTC SDK is served only as an AAR): libyuv's ABGR (R, G,
// B, A in byte order) to I420 with BT.601 studio-range coefficients, chroma from each 2x2 block.
package org.webrtc

import java.nio.ByteBuffer

object YuvHelper {
  @JvmStatic
  fun ABGRToI420(
    src: ByteBuffer, srcStride: Int,
    dstY: ByteBuffer, dstStrideY: Int, dstU: ByteBuffer, dstStrideU: Int, dstV: ByteBuffer, dstStrideV: Int,
    width: Int, height: Int,
  ) {
    val base = src.position()
    fun c(x: Int, y: Int, k: Int) = src.get(base + y * srcStride + x * 4 + k).toInt() and 255
    for (y in 0 until height) for (x in 0 until width) {
      dstY.put(y * dstStrideY + x, (((66 * c(x, y, 0) + 129 * c(x, y, 1) + 25 * c(x, y, 2) + 128) shr 8) + 16).toByte())
    }
    for (y in 0 until (height + 1) / 2) for (x in 0 until (width + 1) / 2) {
      val xs = intArrayOf(2 * x, minOf(2 * x + 1, width - 1))
      val ys = intArrayOf(2 * y, minOf(2 * y + 1, height - 1))
      var r = 0; var g = 0; var b = 0
      for (yy in ys) for (xx in xs) { r += c(xx, yy, 0); g += c(xx, yy, 1); b += c(xx, yy, 2) }
      r /= 4; g /= 4; b /= 4
      dstU.put(y * dstStrideU + x, (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte())
      dstV.put(y * dstStrideV + x, (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte())
    }
  }
}
