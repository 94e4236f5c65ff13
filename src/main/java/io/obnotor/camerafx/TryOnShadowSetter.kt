package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the try-on shadow param. */
object TryOnShadowSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Negative values pass through, since narrowing keeps the sign, -0.0 included.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.tryOnShadow = value.toFloat() }
}
