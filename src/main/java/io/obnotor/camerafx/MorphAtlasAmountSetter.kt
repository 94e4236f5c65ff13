/*
 * Assigns morphAtlasAmount on the view from the Double converted to Float.
 */
package io.obnotor.camerafx

object MorphAtlasAmountSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.morphAtlasAmount = value.toFloat() } }
