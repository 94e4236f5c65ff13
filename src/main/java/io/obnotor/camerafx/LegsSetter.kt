/*
 * Writes the Float form of the value into legs on the view's warp.
 */
package io.obnotor.camerafx

object LegsSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.legs = value.toFloat() } }
