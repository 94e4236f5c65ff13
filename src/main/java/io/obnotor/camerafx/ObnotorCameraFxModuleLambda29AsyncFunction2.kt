/*
 * Returns the reflected KType for Promise, built with typeOf, on every invoke.
 */
package io.obnotor.camerafx

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ObnotorCameraFxModuleLambda29AsyncFunction2 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
