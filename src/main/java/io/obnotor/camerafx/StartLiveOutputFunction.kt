/*
 * Starts live output on the active view in the requested mode, handing the Promise to
 * LiveStartHandler.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StartLiveOutputFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    // Any Number is accepted; toInt truncates, so 2.7 becomes mode 2.
    val mode = (args[0] as Number).toInt()
    val view = GlCameraView.current
    if (view == null) {
      promise.reject("E_NO_VIEW", "no active camera view", null)
      return
    }
    view.startLiveOutput(mode, LiveStartHandler(promise))
  }
}
