package io.obnotor.camerafx

/**
 * Stores the String prop on the view's segDelegate field without validating it.
 */
internal val SegDelegateSetter: (GlCameraView, String) -> Unit = { v, x -> v.segDelegate = x }
