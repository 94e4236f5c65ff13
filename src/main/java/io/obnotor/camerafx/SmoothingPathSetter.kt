/*
 * Copies the String unchanged into the view's smoothingPath property.
 */
package io.obnotor.camerafx

object SmoothingPathSetter : (GlCameraView, String) -> Unit { override fun invoke(v: GlCameraView, value: String) { v.smoothingPath = value } }
