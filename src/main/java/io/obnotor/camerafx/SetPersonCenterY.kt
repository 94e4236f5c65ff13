/*
 * Converts the Double argument to Float, then assigns it to the view's personCenterY.
 */
package io.obnotor.camerafx

internal object SetPersonCenterY : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, personCenterY: Double) {
        view.personCenterY = personCenterY.toFloat()
    }
}
