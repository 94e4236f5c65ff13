package io.obnotor.camerafx

/**
 * Accepts a String prop for the view and discards it, with no side effects.
 */
private val IgnoreString: (GlCameraView, String) -> Unit = { _, _ -> }
