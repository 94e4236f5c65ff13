/*
 * Sets warp.cheekbones on the given view from a Double narrowed to Float.
 */
package io.obnotor.camerafx

object CheekbonesSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.cheekbones = value.toFloat() } }
