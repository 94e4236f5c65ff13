/*
 * Returns String::class on every call, from a stateless singleton declared only as a function
 * returning Any.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise3 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
