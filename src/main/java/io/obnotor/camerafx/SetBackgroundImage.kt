/*
 * Assigns the given string unchanged to the view's backgroundImage property.
 */
package io.obnotor.camerafx

internal object SetBackgroundImage : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) {
        view.backgroundImage = value
    }
}
