/*
 * Writes the Double, cut to Float, into the view's noiseClean property.
 */
package io.obnotor.camerafx

object NoiseCleanSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.noiseClean = value.toFloat() } }
