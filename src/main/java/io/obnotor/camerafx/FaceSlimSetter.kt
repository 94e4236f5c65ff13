/*
 * Writes the value as Float into faceSlim on the view's warp.
 */
package io.obnotor.camerafx

object FaceSlimSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.faceSlim = value.toFloat() } }
