/*
 * Assigns guidedEpsilon on the view from a Double converted with toFloat.
 */
package io.obnotor.camerafx

object GuidedEpsilonSetter : (GlCameraView, Double) -> Unit { override fun invoke(v: GlCameraView, value: Double) { v.guidedEpsilon = value.toFloat() } }
