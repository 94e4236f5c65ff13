package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the zoom; narrows Double to Float before forwarding
 *  to the `GlCameraView` setter. */
object ZoomSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * This rounds to the nearest Float, so 1.0000000001 arrives as exactly 1.0f.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.zoom = value.toFloat() }
}
