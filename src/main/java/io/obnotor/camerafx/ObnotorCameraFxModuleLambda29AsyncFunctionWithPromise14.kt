/*
 * Returns the reflected KType for Double, built with typeOf, on every invoke.
 */
package io.obnotor.camerafx

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObnotorCameraFxModuleLambda29AsyncFunctionWithPromise14 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
