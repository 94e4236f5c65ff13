package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the head-occluder flag. */
object HeadOccluderSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * The flag is assigned on every call, even when the value is unchanged.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.headOccluder = value }
}
