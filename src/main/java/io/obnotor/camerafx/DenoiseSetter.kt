/*
 * Assigns the view's denoise from a Double, losing precision beyond Float range.
 */
package io.obnotor.camerafx

object DenoiseSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.denoise = value.toFloat() } }
