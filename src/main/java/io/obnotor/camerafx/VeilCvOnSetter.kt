package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as veilCvOn.
 */
internal val VeilCvOnSetter: (GlCameraView, Double) -> Unit = { v, x -> v.veilCvOn = x.toFloat() }
