package io.obnotor.camerafx

import kotlin.math.sqrt

/**
 * The hold law of the mesh skin mask (MASK_HOLD_FS): how much of the newest mask each channel
 * takes, from how far that channel's own rings moved since the last frame, in interocular units.
 * Skin follows the brows, the eye channel the eye rings, the mouth and lip channels the lips. A
 * ring at rest takes `1 - hold`; one that moved [MOVE_FULL] or more takes the new mask whole.
 */
object FxMaskHold {
    const val MOVE_REST = 0.004f
    const val MOVE_FULL = 0.03f

    /** Mean movement of [ring] between [prev] and [cur] (x, y pairs), over [unit]. */
    fun moved(prev: FloatArray, cur: FloatArray, ring: IntArray, unit: Float): Float {
        if (unit <= 0f) return Float.MAX_VALUE
        var sum = 0f
        for (i in ring) {
            val dx = cur[i * 2] - prev[i * 2]
            val dy = cur[i * 2 + 1] - prev[i * 2 + 1]
            sum += sqrt(dx * dx + dy * dy)
        }
        return sum / ring.size / unit
    }

    fun alpha(moved: Float, hold: Float): Float {
        val t = ((moved - MOVE_REST) / (MOVE_FULL - MOVE_REST)).coerceIn(0f, 1f)
        val rest = 1f - hold.coerceIn(0f, 1f)
        return rest + (1f - rest) * t * t * (3f - 2f * t)
    }

    /** The four channels' alphas (skin, eyes, mouth, lips) into [out]. */
    fun channels(prev: FloatArray, cur: FloatArray, unit: Float, hold: Float, out: FloatArray) {
        val c = FxFaceContours
        out[0] = alpha(maxOf(moved(prev, cur, c.leftBrow, unit), moved(prev, cur, c.rightBrow, unit)), hold)
        out[1] = alpha(maxOf(moved(prev, cur, c.leftEye, unit), moved(prev, cur, c.rightEye, unit)), hold)
        out[2] = alpha(moved(prev, cur, c.mouth, unit), hold)
        out[3] = alpha(moved(prev, cur, c.lips, unit), hold)
    }
}
