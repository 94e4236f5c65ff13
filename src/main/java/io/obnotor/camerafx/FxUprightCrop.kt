package io.obnotor.camerafx

import kotlin.math.abs

// Extracts an axis-aligned crop (width, left, height, top) from a texture transform matrix.
object FxUprightCrop {
    fun of(m: FloatArray): FloatArray {
        // The larger-magnitude entry of each pair is the scale, so a transform that swaps axes
        // still gives its extent.
        val cxs = if (abs(m[0]) > abs(m[4])) m[0] else m[4]
        val cys = if (abs(m[1]) > abs(m[5])) m[1] else m[5]
        // A negative scale flips the axis, so left is m[12] + scale, e.g. -0.8 at 1.0 gives left
        // 0.2 and width 0.8.
        val crop = floatArrayOf(abs(cxs), if (cxs >= 0f) m[12] else m[12] + cxs,
                abs(cys), if (cys >= 0f) m[13] else m[13] + cys)
        return crop
    }

    // Maps a point through the orientation, clamped to [0, 1], into the crop.
    fun sample(o: Orient, crop: FloatArray, fx: Float, fy: Float): FloatArray {
        var u = o.ax * fx + o.bx * fy + o.cx; var v = o.ay * fx + o.by * fy + o.cy
        u = u.coerceIn(0f, 1f); v = v.coerceIn(0f, 1f)
        return floatArrayOf(crop[1] + u * crop[0], crop[3] + v * crop[2])
    }
}
