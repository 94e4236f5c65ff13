package io.obnotor.camerafx

/**
 * Stores the Int prop on the view's analysisShortSide as given, without range checks.
 */
internal val AnalysisShortSideSetter: (GlCameraView, Int) -> Unit = { v, x -> v.analysisShortSide = x }
