/*
 * Narrows the Double argument to Float and stores it as grain.
 */
package io.obnotor.camerafx

internal object SetGrain : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, grain: Double) {
        view.grain = grain.toFloat()
    }
}
