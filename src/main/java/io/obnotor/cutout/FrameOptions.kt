package io.obnotor.cutout

/** Frame crop options. */
data class FrameOptions(
    val startMs: Double,
    val durationMs: Double,
    val fps: Double,
    val side: Int,
    val cut: Boolean,
    val edge: Double,
    val shadowDrop: Double,
    val shadowAlpha: Double,
    val margin: Double,
)
