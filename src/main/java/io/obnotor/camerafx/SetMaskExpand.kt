/*
 * Narrows the Double argument to Float and stores it as maskExpand.
 */
package io.obnotor.camerafx

internal object SetMaskExpand : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, maskExpand: Double) {
        view.maskExpand = maskExpand.toFloat()
    }
}
