/*
 * Converts the value to Float and writes it to warp.eyeDistance.
 */
package io.obnotor.camerafx

object EyeDistanceSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.eyeDistance = value.toFloat() } }
