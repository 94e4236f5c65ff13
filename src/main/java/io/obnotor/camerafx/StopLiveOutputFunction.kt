/*
 * Stops live output through BooleanResultHandler; with no active view, the Promise resolves false
 * rather than being rejected.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StopLiveOutputFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = GlCameraView.current
    if (view == null) {
      promise.resolve(false)
      return
    }
    view.stopLiveOutput(BooleanResultHandler(promise))
  }
}
