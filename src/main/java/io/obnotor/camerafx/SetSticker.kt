/*
 * Assigns the given string unchanged to the view's sticker property.
 */
package io.obnotor.camerafx

internal object SetSticker : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.sticker = value }
}
