/*
 * Assigns the given string unchanged to the view's backgroundVideo property.
 */
package io.obnotor.camerafx

internal object SetBackgroundVideo : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) {
        view.backgroundVideo = value
    }
}
