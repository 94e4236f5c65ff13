/*
 * Narrows the Double argument to Float and stores it as maskHold.
 */
package io.obnotor.camerafx

internal object SetMaskHold : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, maskHold: Double) {
        view.maskHold = maskHold.toFloat()
    }
}
