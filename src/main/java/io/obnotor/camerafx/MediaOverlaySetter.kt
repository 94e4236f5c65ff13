package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the media-overlay flag */
object MediaOverlaySetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * The flag is assigned every call, with no comparison to the current value.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.mediaOverlay = value }
}
