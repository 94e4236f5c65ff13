/*
 * Stops recording on the active view and settles the Promise through RecordStopHandler, rejecting
 * with E_NO_VIEW if none exists.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StopRecordingFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.stopRecording(RecordStopHandler(promise))
  }
}
