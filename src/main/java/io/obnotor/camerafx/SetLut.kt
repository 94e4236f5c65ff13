/*
 * Assigns the given string unchanged to the view's lut property.
 */
package io.obnotor.camerafx

internal object SetLut : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.lut = value }
}
