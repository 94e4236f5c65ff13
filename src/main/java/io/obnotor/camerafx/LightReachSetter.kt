package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the light-reach param. */
object LightReachSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * NaN survives toFloat unchanged, and nothing here checks the range.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.lightReach = value.toFloat() }
}
