package io.obnotor.camerafx

/**
 * Stores the Int prop on the view's mlEveryFace field as given, without range checks.
 */
internal val MlEveryFaceSetter: (GlCameraView, Int) -> Unit = { v, x -> v.mlEveryFace = x }
