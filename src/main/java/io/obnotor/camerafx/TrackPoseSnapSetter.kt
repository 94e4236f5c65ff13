package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking pose-snap param. */
object TrackPoseSnapSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Narrowing keeps only about seven significant decimal digits.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackPoseSnap = value.toFloat() }
}
