/*
 * Stops live output on the active view, with the Promise cast from args[0]; no view simply
 * resolves false.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class StopLiveOutputPromiseArgFunction : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val promise = args[0] as Promise
    val view = GlCameraView.current
    if (view == null) {
      promise.resolve(false)
      return
    }
    view.stopLiveOutput(BooleanResultHandler(promise))
  }
}
