package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking snap param. */
object TrackSnapSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * There is no clamping, so any Double reaches the view once narrowed.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackSnap = value.toFloat() }
}
