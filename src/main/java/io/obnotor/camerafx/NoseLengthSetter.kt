/*
 * Stores the narrowed value in noseLength on the view's warp object.
 */
package io.obnotor.camerafx

object NoseLengthSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.noseLength = value.toFloat() } }
