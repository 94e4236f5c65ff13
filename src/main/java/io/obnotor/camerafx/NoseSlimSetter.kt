/*
 * Converts the Double with toFloat and assigns it to warp.noseSlim.
 */
package io.obnotor.camerafx

object NoseSlimSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.noseSlim = value.toFloat() } }
