package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as sharpen.
 */
internal val SharpenSetter: (GlCameraView, Double) -> Unit = { v, x -> v.sharpen = x.toFloat() }
