package io.obnotor.camerafx

/**
 * Copies the Boolean prop onto the view's pairExtrapolate flag as given.
 */
internal val PairExtrapolateSetter: (GlCameraView, Boolean) -> Unit = { v, x -> v.pairExtrapolate = x }
