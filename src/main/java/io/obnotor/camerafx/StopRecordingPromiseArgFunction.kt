/*
 * Stops recording on the active view, using the Promise cast from args[0] and settling it through
 * RecordStopHandler.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StopRecordingPromiseArgFunction : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val promise = args[0] as Promise
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.stopRecording(RecordStopHandler(promise))
  }
}
