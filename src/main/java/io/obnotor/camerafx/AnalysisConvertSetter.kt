package io.obnotor.camerafx

/**
 * Stores the String prop on the view's analysisConvert field without validating it.
 */
internal val AnalysisConvertSetter: (GlCameraView, String) -> Unit = { v, x -> v.analysisConvert = x }
