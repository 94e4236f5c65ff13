/*
 * Narrows the value to Float and stores it in warp.mouthSize.
 */
package io.obnotor.camerafx

object MouthSizeSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.mouthSize = value.toFloat() } }
