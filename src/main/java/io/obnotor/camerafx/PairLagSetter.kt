package io.obnotor.camerafx

/**
 * Stores the Int prop on the view's pairLag as given, without range checks.
 */
internal val PairLagSetter: (GlCameraView, Int) -> Unit = { v, x -> v.pairLag = x }
