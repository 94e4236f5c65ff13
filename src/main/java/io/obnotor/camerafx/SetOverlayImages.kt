/*
 * Assigns the given string unchanged to the view's overlayImages property.
 */
package io.obnotor.camerafx

internal object SetOverlayImages : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) {
        view.overlayImages = value
    }
}
