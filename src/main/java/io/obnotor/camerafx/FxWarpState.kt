package io.obnotor.camerafx

/**
 * File-private, so it is visible only inside FxWarpState.kt.
 */
private const val RUN_GAP = 3
private const val BODY_ROW_SPREAD = 0.06f

/**
 * The shader's `FxWarp` struct: the 17 reshape amounts that the view's warp props write, and the
 * geometry they act on, in face space (scene uv, y down) - the primary face's points and, below
 * the chin, the body's bands, their half-widths measured on the person mask and held over frames.
 * Half-widths and [unit] are in height units (x scaled by the aspect).
 */
class FxWarpState {
    var eyeSize = 0f; var noseSlim = 0f; var jawSlim = 0f; var faceSlim = 0f; var cheekbones = 0f
    var chinLength = 0f; var forehead = 0f; var eyeDistance = 0f; var noseLength = 0f; var mouthSize = 0f
    var noseBridge = 0f; var eyeTilt = 0f
    var bodySlim = 0f; var waist = 0f; var shoulders = 0f; var legs = 0f; var headSize = 0f

    /** The struct's geometry members by name, each one or two floats. */
    val geometry = LinkedHashMap<String, FloatArray>()

    private val amounts get() = floatArrayOf(
        eyeSize, noseSlim, jawSlim, faceSlim, cheekbones, chinLength, forehead, eyeDistance, noseLength,
        mouthSize, noseBridge, eyeTilt, bodySlim, waist, shoulders, legs, headSize,
    )

    val anyAmount get() = amounts.any { it != 0f }

    private fun put(name: String, vararg v: Float) {
        geometry[name] = v
    }

    private fun g(name: String) = geometry[name]?.get(0) ?: 0f

    /**
     * Measures the geometry from [points] (x, y pairs of the primary face in face space; null when
     * there is none) and the person [mask] ([channels] bytes a pixel, person first, [mw] x [mh], read
     * through the scene-to-mask scale [mapX], [mapY]).
     */
    fun update(points: FloatArray?, aspect: Float, mask: ByteArray?, mw: Int, mh: Int, channels: Int, mapX: Float, mapY: Float) {
        put("aspect", aspect)
        if (points == null) {
            put("enabled", 0f)
            put("unit", 0f)
            return
        }
        fun at(i: Int) = floatArrayOf(points[i * 2], points[i * 2 + 1])
        fun halfX(a: Int, b: Int) = kotlin.math.abs(points[a * 2] - points[b * 2]) * aspect * 0.5f
        val eyeL = at(FaceLandmarkerEngine.EYE_L)
        val eyeR = at(FaceLandmarkerEngine.EYE_R)
        val top = at(FaceLandmarkerEngine.FOREHEAD)
        val chin = at(FaceLandmarkerEngine.CHIN)
        val nose = at(FaceLandmarkerEngine.NOSE)
        geometry["eyeL"] = eyeL; geometry["eyeR"] = eyeR; geometry["nose"] = nose; geometry["chin"] = chin
        put("mouth", (points[13 * 2] + points[14 * 2]) * 0.5f, (points[13 * 2 + 1] + points[14 * 2 + 1]) * 0.5f)
        geometry["cornerL"] = at(291); geometry["cornerR"] = at(61); geometry["top"] = top
        geometry["cheekL"] = at(425); geometry["cheekR"] = at(205)
        val axisX = (top[0] + nose[0] + chin[0]) / 3f
        put("axisX", axisX)
        put("unit", kotlin.math.hypot((eyeL[0] - eyeR[0]) * aspect, eyeL[1] - eyeR[1]))
        put("enabled", if (anyAmount) 1f else 0f)
        put("hwCheek", halfX(454, 234)); put("hwMouth", halfX(361, 132)); put("hwJaw", halfX(397, 172))
        val headH = chin[1] - top[1]
        val rows = listOf("Shoulder" to 0.45f, "Torso" to 1.2f, "Waist" to 2.0f)
        for ((band, k) in rows) put("${band.lowercase()}Y", chin[1] + headH * k)
        put("hipY", chin[1] + headH * 2.6f)
        for ((band, _) in rows) {
            val measured = if (mask == null) 0f
                else halfWidth(mask, mw, mh, channels, mapX, mapY, aspect, axisX, g("${band.lowercase()}Y"))
            val held = g("hw$band")
            put("hw$band", if (held <= 0f || measured <= 0f) measured else held + (measured - held) * 0.25f)
        }
        put("bodyAxisX", axisX)
        put("bodyScale", if (headH > 0f) headH else 0f)
    }

    /** The person run through the body axis on the rows about [y]: its mean half-width. */
    private fun halfWidth(mask: ByteArray, mw: Int, mh: Int, nc: Int, mapX: Float, mapY: Float, aspect: Float, axisX: Float, y: Float): Float {
        fun person(row: Int, col: Int) = (mask[(row * mw + col) * nc].toInt() and 0xFF) >= 128
        val col0 = (((axisX - 0.5f) * mapX + 0.5f) * mw).toInt().coerceIn(0, mw - 1)
        var sum = 0f
        var n = 0
        for (dy in floatArrayOf(-BODY_ROW_SPREAD, 0f, BODY_ROW_SPREAD)) {
            val row = ((((y + dy) - 0.5f) * mapY + 0.5f) * mh).toInt()
            if (row !in 0 until mh || !person(row, col0)) continue
            var left = col0
            var right = col0
            var gap = 0
            var x = col0
            while (x > 0 && gap <= RUN_GAP) { x--; if (person(row, x)) { left = x; gap = 0 } else gap++ }
            gap = 0; x = col0
            while (x < mw - 1 && gap <= RUN_GAP) { x++; if (person(row, x)) { right = x; gap = 0 } else gap++ }
            sum += (right - left + 1) * 0.5f / mw / kotlin.math.abs(mapX) * aspect
            n++
        }
        return if (n > 0) sum / n else 0f
    }

    /** Every member of the struct, as `w.<member>` and its floats. */
    fun uniforms(set: (String, FloatArray) -> Unit) {
        val names = listOf(
            "eyeSize", "noseSlim", "jawSlim", "faceSlim", "cheekbones", "chinLength", "forehead", "eyeDistance",
            "noseLength", "mouthSize", "noseBridge", "eyeTilt", "bodySlim", "waist", "shoulders", "legs", "headSize",
        )
        amounts.forEachIndexed { i, v -> set("w.${names[i]}", floatArrayOf(v)) }
        for ((name, v) in geometry) set("w.$name", v)
    }
}
