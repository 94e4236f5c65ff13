/*
 * Returns String::class on each call; callers holding it as () -> Any see only Any.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise6 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
