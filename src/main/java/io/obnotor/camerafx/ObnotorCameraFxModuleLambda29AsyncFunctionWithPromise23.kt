/*
 * Returns the reflected KType for List<String>, keeping its element type, on each invoke.
 */
package io.obnotor.camerafx

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObnotorCameraFxModuleLambda29AsyncFunctionWithPromise23 : () -> KType {
  override fun invoke(): KType {
    return typeOf<List<String>>()
  }
}
