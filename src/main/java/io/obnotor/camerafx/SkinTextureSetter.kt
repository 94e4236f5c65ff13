/*
 * Assigns the view's skinTexture from the Double narrowed to Float.
 */
package io.obnotor.camerafx

object SkinTextureSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.skinTexture = value.toFloat() } }
