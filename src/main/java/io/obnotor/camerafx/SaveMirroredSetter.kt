package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the save-mirrored flag */
object SaveMirroredSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * This is a stateless singleton, so each call sets only this one property.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.saveMirrored = value }
}
