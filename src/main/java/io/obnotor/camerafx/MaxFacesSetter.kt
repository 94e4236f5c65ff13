package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the max-faces param. */
object MaxFacesSetter : Function2<GlCameraView, Int, Unit> {
    /**
     * Any Int, including zero or negative, is passed as given.
     */
    override fun invoke(view: GlCameraView, value: Int) { view.maxFaces = value }
}
