/*
 * Narrows a Double to Float and stores it in the view's autoExposureTarget.
 */
package io.obnotor.camerafx

object AutoExposureTargetSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.autoExposureTarget = value.toFloat() } }
