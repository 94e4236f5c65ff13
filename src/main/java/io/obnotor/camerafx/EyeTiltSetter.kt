/*
 * Sets warp.eyeTilt on the view; the Double is cut down to Float first.
 */
package io.obnotor.camerafx

object EyeTiltSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.eyeTilt = value.toFloat() } }
