/*
 * Narrows the Double argument to Float and stores it as vignette.
 */
package io.obnotor.camerafx

internal object SetVignette : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, vignette: Double) {
        view.vignette = vignette.toFloat()
    }
}
