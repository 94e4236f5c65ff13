/*
 * Narrows the Double argument to Float and stores it as beauty.
 */
package io.obnotor.camerafx

internal object SetBeauty : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, beauty: Double) {
        view.beauty = beauty.toFloat()
    }
}
