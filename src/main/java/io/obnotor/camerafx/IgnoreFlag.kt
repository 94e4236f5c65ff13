package io.obnotor.camerafx

/** Accepts the boolean prop and does nothing with it. */
private val IgnoreFlag: (GlCameraView, Boolean) -> Unit = { _, _ -> }
