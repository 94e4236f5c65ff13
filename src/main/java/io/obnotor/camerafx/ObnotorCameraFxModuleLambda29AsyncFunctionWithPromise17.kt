/*
 * Returns the reflected KType for String, built with typeOf, on every invoke.
 */
package io.obnotor.camerafx

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObnotorCameraFxModuleLambda29AsyncFunctionWithPromise17 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
