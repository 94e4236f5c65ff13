/*
 * Converts the incoming Double and assigns it to warp.jawSlim.
 */
package io.obnotor.camerafx

object JawSlimSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.jawSlim = value.toFloat() } }
