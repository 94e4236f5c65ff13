/*
 * Converts the Double argument to Float, then assigns it to the view's backgroundBlur.
 */
package io.obnotor.camerafx

internal object SetBackgroundBlur : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, backgroundBlur: Double) {
        view.backgroundBlur = backgroundBlur.toFloat()
    }
}
