/*
 * Narrows the Double argument to Float and stores it as personScale.
 */
package io.obnotor.camerafx

internal object SetPersonScale : Function2<GlCameraView, Double, Unit> {
    override fun invoke(view: GlCameraView, personScale: Double) {
        view.personScale = personScale.toFloat()
    }
}
