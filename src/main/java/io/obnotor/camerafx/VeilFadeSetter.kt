package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as veilFade.
 */
internal val VeilFadeSetter: (GlCameraView, Double) -> Unit = { v, x -> v.veilFade = x.toFloat() }
