package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the try-on supersample param. */
object TryOnSupersampleSetter : Function2<GlCameraView, Int, Unit> {
    /**
     * With no range check, zero or negative values reach the view unchanged.
     */
    override fun invoke(view: GlCameraView, value: Int) { view.tryOnSupersample = value }
}
