package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the sticker 3D flag. */
object Sticker3dSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * The object holds no state, so one shared instance serves any number of views.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.sticker3d = value }
}
