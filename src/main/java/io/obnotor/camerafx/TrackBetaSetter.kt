package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking beta param. */
object TrackBetaSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Values beyond Float range, such as 1e39, arrive as infinity.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackBeta = value.toFloat() }
}
