package io.obnotor.camerafx

/**
 * Stores the Int prop on the view's analysisRotation as given, without normalising it.
 */
internal val AnalysisRotationSetter: (GlCameraView, Int) -> Unit = { v, x -> v.analysisRotation = x }
