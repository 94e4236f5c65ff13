/*
 * Returns Double::class on every call, from a singleton typed as a function returning Any.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise8 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
