package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as veilCvOff.
 */
internal val VeilCvOffSetter: (GlCameraView, Double) -> Unit = { v, x -> v.veilCvOff = x.toFloat() }
