/*
 * Returns the reflected KType for List<Double>, keeping its element type, on each invoke.
 */
package io.obnotor.camerafx

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObnotorCameraFxModuleLambda29AsyncFunctionWithPromise19 : () -> KType {
  override fun invoke(): KType {
    return typeOf<List<Double>>()
  }
}
