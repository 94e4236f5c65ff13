package io.obnotor.camerafx

/**
 * Stores the String prop on the view's faceDelegate field without validating it.
 */
internal val FaceDelegateSetter: (GlCameraView, String) -> Unit = { v, x -> v.faceDelegate = x }
