package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as skinReach.
 */
internal val SkinReachSetter: (GlCameraView, Double) -> Unit = { v, x -> v.skinReach = x.toFloat() }
