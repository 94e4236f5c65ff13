/*
 * Returns Int::class on every invoke; the override narrows the return type from Any to KClass.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise9 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
