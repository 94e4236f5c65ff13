/*
 * Stores the value, narrowed to Float, in warp.headSize on the view.
 */
package io.obnotor.camerafx

object HeadSizeSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.headSize = value.toFloat() } }
