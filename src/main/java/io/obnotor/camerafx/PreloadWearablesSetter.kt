package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable for the wearables to preload. */
object PreloadWearablesSetter : Function2<GlCameraView, String, Unit> {
    /**
     * The text is passed straight through, with no parsing or trimming.
     */
    override fun invoke(view: GlCameraView, value: String) { view.preloadWearables = value }
}
