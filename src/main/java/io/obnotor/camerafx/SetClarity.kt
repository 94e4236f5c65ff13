/*
 * Narrows the Double argument to Float and stores it as clarity.
 */
package io.obnotor.camerafx

internal object SetClarity : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, clarity: Double) {
        view.clarity = clarity.toFloat()
    }
}
