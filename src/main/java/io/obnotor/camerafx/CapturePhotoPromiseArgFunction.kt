/*
 * Asks the active GlCameraView to capture a photo, settling the Promise passed as the first
 * argument through CaptureResultHandler.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class CapturePhotoPromiseArgFunction : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val promise = args[0] as Promise
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.capturePhoto(CaptureResultHandler(promise))
  }
}
