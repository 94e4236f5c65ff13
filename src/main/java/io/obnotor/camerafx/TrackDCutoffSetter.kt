package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking d-cutoff param. */
object TrackDCutoffSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Tiny values such as 1e-50 fall below Float range and become 0.0f.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackDCutoff = value.toFloat() }
}
