/*
 * Passes the String directly to the view's morphAtlas, with no conversion.
 */
package io.obnotor.camerafx

object MorphAtlasSetter : (GlCameraView, String) -> Unit { override fun invoke(v: GlCameraView, value: String) { v.morphAtlas = value } }
