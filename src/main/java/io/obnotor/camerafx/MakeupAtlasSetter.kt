/*
 * Hands the String as-is to the view's makeupAtlas property.
 */
package io.obnotor.camerafx

object MakeupAtlasSetter : (GlCameraView, String) -> Unit { override fun invoke(v: GlCameraView, value: String) { v.makeupAtlas = value } }
