package io.obnotor.camerafx

import kotlin.jvm.functions.Function2

/** view-mutation callable for the capture format. */
object CaptureFormatSetter : Function2<GlCameraView, String, Unit> {
    /**
     * The format string is not checked here before it reaches the view.
     */
    override fun invoke(view: GlCameraView, value: String) { view.captureFormat = value }
}
