/*
 * Stores the Double as Float in the chinLength field of the view's warp.
 */
package io.obnotor.camerafx

object ChinLengthSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.chinLength = value.toFloat() } }
