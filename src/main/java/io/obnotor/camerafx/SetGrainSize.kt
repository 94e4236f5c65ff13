/*
 * Narrows the Double argument to Float and stores it as grainSize.
 */
package io.obnotor.camerafx

internal object SetGrainSize : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, grainSize: Double) {
        view.grainSize = grainSize.toFloat()
    }
}
