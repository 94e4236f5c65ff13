package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the try-on lighting param. */
object TryOnLightingSetter : Function2<GlCameraView, String, Unit> {
    /**
     * There is no parsing or trimming here, so the string arrives exactly as given.
     */
    override fun invoke(view: GlCameraView, value: String) { view.tryOnLighting = value }
}
