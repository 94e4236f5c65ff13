/*
 * Resolves the Promise, cast from args[0], with the active view's engine status, or an isRunning
 * false map when no view exists.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise

class EngineStatusPromiseArgFunction : (Array<out Any?>) -> Unit {
  override fun invoke(args: Array<out Any?>) {
    val promise = args[0] as Promise
    val view = GlCameraView.current
    if (view == null) {
      promise.resolve(mapOf("isRunning" to false, "reason" to "no active camera view"))
      return
    }
    promise.resolve(view.engineStatus())
  }
}
