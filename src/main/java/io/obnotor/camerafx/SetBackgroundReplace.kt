/*
 * Converts the Double argument to Float, then assigns it to the view's backgroundReplace.
 */
package io.obnotor.camerafx

internal object SetBackgroundReplace : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, backgroundReplace: Double) {
        view.backgroundReplace = backgroundReplace.toFloat()
    }
}
