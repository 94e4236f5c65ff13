package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the hair-guard param. */
object HairGuardSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Narrowing to Float turns magnitudes past about 3.4e38 into infinity.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.hairGuard = value.toFloat() }
}
