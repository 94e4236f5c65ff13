/*
 * Narrows the incoming Double to Float and assigns it to the view's autoFaceExposure.
 */
package io.obnotor.camerafx

object AutoFaceExposureSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.autoFaceExposure = value.toFloat() } }
