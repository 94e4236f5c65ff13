/*
 * Sets the view's makeupAtlasAmount to the Double narrowed to Float.
 */
package io.obnotor.camerafx

object MakeupAtlasAmountSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.makeupAtlasAmount = value.toFloat() } }
