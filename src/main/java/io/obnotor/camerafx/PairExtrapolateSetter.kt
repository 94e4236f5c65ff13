package io.obnotor.camerafx

/**
 * Stored directly. Unlike the numeric setters, there is no conversion.
 */
private val PairExtrapolateSetter: (GlCameraView, Boolean) -> Unit = { v, x -> v.pairExtrapolate = x }
