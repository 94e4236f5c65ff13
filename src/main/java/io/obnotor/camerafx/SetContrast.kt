/*
 * Narrows the Double argument to Float and stores it as contrast.
 */
package io.obnotor.camerafx

internal object SetContrast : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, contrast: Double) {
        view.contrast = contrast.toFloat()
    }
}
