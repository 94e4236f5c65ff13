package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the face-triggers flag. */
object FaceTriggersSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * This is a stateless singleton, so the flag's only effect is the view assignment.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.faceTriggers = value }
}
