/*
 * Writes the Float-narrowed value into waist on the view's warp object.
 */
package io.obnotor.camerafx

object WaistSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.waist = value.toFloat() } }
