/*
 * Resolves the Promise with the active view's engine status; with no view it resolves, not
 * rejects, an isRunning false map.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class EngineStatusFunction : Function2<Array<out Any?>, Promise, Unit> {
  override fun invoke(args: Array<out Any?>, promise: Promise) {
    val view = GlCameraView.current
    if (view == null) {
      promise.resolve(mapOf("isRunning" to false, "reason" to "no active camera view"))
      return
    }
    promise.resolve(view.engineStatus())
  }
}
