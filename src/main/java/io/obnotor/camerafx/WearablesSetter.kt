package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** View-mutation callable that pushes the wearables down as a single string. */
object WearablesSetter : Function2<GlCameraView, String, Unit> {
    /**
     * The whole string is forwarded in one assignment, and no splitting happens here.
     */
    override fun invoke(view: GlCameraView, value: String) { view.wearables = value }
}
