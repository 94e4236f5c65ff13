/*
 * Puts the value, as Float, into shoulders on the view's warp.
 */
package io.obnotor.camerafx

object ShouldersSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.shoulders = value.toFloat() } }
