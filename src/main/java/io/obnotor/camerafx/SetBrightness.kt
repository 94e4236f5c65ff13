/*
 * Narrows the Double argument to Float and stores it as brightness.
 */
package io.obnotor.camerafx

internal object SetBrightness : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, brightness: Double) {
        view.brightness = brightness.toFloat()
    }
}
