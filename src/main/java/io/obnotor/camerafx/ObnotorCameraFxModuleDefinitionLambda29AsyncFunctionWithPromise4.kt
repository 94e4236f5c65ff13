/*
 * A singleton function object whose invoke always returns String::class, narrowing the declared
 * Any to KClass.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise4 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
