package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the tracking lead param. */
object TrackLeadSetter : Function2<GlCameraView, Double, Unit> {
    /**
     * Each call narrows afresh, so equal inputs always give the same Float.
     */
    override fun invoke(view: GlCameraView, value: Double) { view.trackLead = value.toFloat() }
}
