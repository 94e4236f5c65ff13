/*
 * Copies the String unchanged into the view's hairShade property.
 */
package io.obnotor.camerafx

object HairShadeSetter : (GlCameraView, String) -> Unit { override fun invoke(v: GlCameraView, value: String) { v.hairShade = value } }
