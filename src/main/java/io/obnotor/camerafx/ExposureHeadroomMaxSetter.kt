package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as exposureHeadroomMax.
 */
internal val ExposureHeadroomMaxSetter: (GlCameraView, Double) -> Unit = { v, x -> v.exposureHeadroomMax = x.toFloat() }
