/*
 * Assigns the given string unchanged to the view's lens property.
 */
package io.obnotor.camerafx

internal object SetLens : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.lens = value }
}
