/*
 * Puts the Float-narrowed value into eyeSize on the view's warp object.
 */
package io.obnotor.camerafx

object EyeSizeSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.eyeSize = value.toFloat() } }
