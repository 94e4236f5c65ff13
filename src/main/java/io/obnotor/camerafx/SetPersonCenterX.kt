/*
 * Converts the Double argument to Float, then assigns it to the view's personCenterX.
 */
package io.obnotor.camerafx

internal object SetPersonCenterX : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, personCenterX: Double) {
        view.personCenterX = personCenterX.toFloat()
    }
}
