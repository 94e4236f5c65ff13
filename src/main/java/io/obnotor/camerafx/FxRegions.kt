package io.obnotor.camerafx

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray

// Per-region colour adjustment for the semantic classes listed in NAMES.
// Each region holds SLOTS floats; the last slot flags the region as active.
class FxRegions private constructor(private val values: FloatArray) {
    /**
     * Only a full COUNT-sized block can be active, so NONE, which is empty, reports every region
     * inactive without indexing.
     */
    fun active(region: Int) = values.size == FxRegions.COUNT && values[region * FxRegions.SLOTS + 7] > 0.5f
    val anyActive get() = (0 until FxRegions.REGION_COUNT).any { active(it) }
    /**
     * Regions 0, 1, 2 and 4 need class segmentation; mask refinement is also needed for region 3
     * on its own.
     */
    val needsClasses get() = active(0) || active(1) || active(2) || active(4)
    val needsMaskRefine get() = needsClasses || active(3)
    // Write one region's packed uniform block at out[offset..offset+7]; inactive regions pack
    // zeros. Slots 4 (angle in degrees) and 5 (magnitude) are packed as a 2D vector.
    fun uniforms(region: Int, out: FloatArray, offset: Int) {
        if (!active(region)) { for (i in 0 until FxRegions.SLOTS) out[offset + i] = 0f; return }
        val base = region * FxRegions.SLOTS
        val angle = values[base + 4] * 0.017453292f    // degrees -> radians
        val amt = values[base + 5]
        out[offset]     = values[base]
        out[offset + 1] = values[base + 1]
        out[offset + 2] = values[base + 2]
        out[offset + 3] = values[base + 3]
        out[offset + 4] = cos(angle) * amt
        // Example: angle 90 and magnitude 0.1 pack as (0, 0.1); angle 0 packs as (0.1, 0).
        out[offset + 5] = amt * sin(angle)
        out[offset + 6] = values[base + 6]
        out[offset + 7] = 1f            // active
    }
    override fun equals(other: Any?) = other is FxRegions && values.contentEquals(other.values)
    override fun hashCode() = values.contentHashCode()
    companion object {
        const val SLOTS = 8
        const val REGION_COUNT = 9
        const val COUNT = REGION_COUNT * SLOTS
        val NONE = FxRegions(floatArrayOf())
        // Allowed value range per slot.
        val RANGES = arrayOf(
            -1.5f to 1.5f, -0.5f to 0.5f, -1f to 1.5f, -60f to 60f,
            0f to 360f, 0f to 0.15f, -1f to 1f, 0f to 1f,
        )
        val NAMES = listOf("skin", "hair", "clothes", "background", "body", "lips", "eyes", "brows", "teeth")
        fun parse(json: String): FxRegions {
            if (json.isBlank()) return NONE
            return try {
                val array = JSONArray(json)
                // A wrong length, a non-finite value or any parse error yields NONE, never a
                // partial set.
                if (array.length() != COUNT) return NONE
                FxRegions(FloatArray(COUNT) { i ->
                    val value = array.getDouble(i).toFloat()
                    // This return leaves parse itself because the FloatArray initializer is
                    // inlined.
                    if (!value.isFinite()) return NONE
                    // Each slot is clamped to its own range, e.g. slot 5 given 0.3 becomes 0.15.
                    val (lo, hi) = RANGES[i % SLOTS]; value.coerceIn(lo, hi)
                })
            } catch (e: Exception) { NONE }
        }
    }
}
