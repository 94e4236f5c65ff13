package io.obnotor.camerafx

import expo.modules.kotlin.Promise

/** Captures a photo from the currently active [GlCameraView]; rejects when none is active. */
class CapturePhotoFunction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // Read once so the null check and capture use one view.
        val view = GlCameraView.current
        if (view == null) {
            promise.reject("E_NO_VIEW", "no active camera view", null)
            return
        }
        // The listener now owns settling the promise.
        view.capturePhoto(CaptureResultHandler(promise))
    }
}
