/*
 * Starts recording on the active camera view and lets RecordStartHandler settle the Promise;
 * without a view it rejects with E_NO_VIEW.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StartRecordingFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.startRecording(RecordStartHandler(promise))
  }
}
