/*
 * Narrows the Double argument to Float and stores it as saturation.
 */
package io.obnotor.camerafx

internal object SetSaturation : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, saturation: Double) {
        view.saturation = saturation.toFloat()
    }
}
