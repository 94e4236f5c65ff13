/*
 * Narrows the Double and stores it in warp.forehead of the given view.
 */
package io.obnotor.camerafx

object ForeheadSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.forehead = value.toFloat() } }
