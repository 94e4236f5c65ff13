/*
 * Starts recording on the active camera view, with the Promise taken from args[0] and settled by
 * RecordStartHandler.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StartRecordingPromiseArgFunction : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val promise = args[0] as Promise
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.startRecording(RecordStartHandler(promise))
  }
}
