package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the hair-fit flag. */
object HairFitSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * This holds no reference to a view; the target comes in with each call.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.hairFit = value }
}
