/*
 * Narrows the Double argument to Float and stores it as exposureBias.
 */
package io.obnotor.camerafx

internal object SetExposureBias : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, exposureBias: Double) {
        view.exposureBias = exposureBias.toFloat()
    }
}
