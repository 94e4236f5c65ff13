package io.obnotor.camerafx

/**
 * Stores the Int prop on the view's aeFpsFloor as given, without range checks.
 */
internal val AeFpsFloorSetter: (GlCameraView, Int) -> Unit = { v, x -> v.aeFpsFloor = x }
