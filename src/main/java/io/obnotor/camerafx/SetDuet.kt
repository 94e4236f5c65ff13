/*
 * Assigns the given string unchanged to the view's duet property.
 */
package io.obnotor.camerafx

internal object SetDuet : Function2<GlCameraView, String, Unit> {
    override fun invoke(view: GlCameraView, value: String) { view.duet = value }
}
