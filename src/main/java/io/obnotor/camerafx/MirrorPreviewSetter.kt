package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the mirror-preview flag */
object MirrorPreviewSetter : Function2<GlCameraView, Boolean, Unit> {
    /**
     * The preview flag is written straight through, with no local caching.
     */
    override fun invoke(view: GlCameraView, value: Boolean) { view.mirrorPreview = value }
}
