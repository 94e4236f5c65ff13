package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the keep-pose flag. */
object KeepPoseSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * The object holds no state, so one instance can be reused across views.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.keepPose = value }
}
