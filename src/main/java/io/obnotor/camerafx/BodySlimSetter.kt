/*
 * Writes the value, narrowed to Float, into bodySlim on the view's warp object.
 */
package io.obnotor.camerafx

object BodySlimSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.bodySlim = value.toFloat() } }
