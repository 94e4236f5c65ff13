package io.obnotor.camerafx

/**
 * Narrows the Double prop to Float before storing it as faceRawFloor.
 */
internal val FaceRawFloorSetter: (GlCameraView, Double) -> Unit = { v, x -> v.faceRawFloor = x.toFloat() }
