package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking min-cutoff param. */
object TrackMinCutoffSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * toFloat rounds to the nearest Float, so 0.1 arrives slightly off.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackMinCutoff = value.toFloat() }
}
