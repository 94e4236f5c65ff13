/*
 * Assigns the given string unchanged to the view's filter property.
 */
package io.obnotor.camerafx

internal object SetFilter : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.filter = value }
}
