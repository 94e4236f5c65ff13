/*
 * Sets warp.noseBridge on the given view from a Float-converted Double.
 */
package io.obnotor.camerafx

object NoseBridgeSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.warp.noseBridge = value.toFloat() } }
