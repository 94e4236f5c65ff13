/*
 * Copies the Boolean flag directly into the view's standby property.
 */
package io.obnotor.camerafx

internal object SetStandby : Function2<GlCameraView, Boolean, Unit> {
    override fun invoke(view: GlCameraView, standby: Boolean) {
        view.standby = standby
    }
}
