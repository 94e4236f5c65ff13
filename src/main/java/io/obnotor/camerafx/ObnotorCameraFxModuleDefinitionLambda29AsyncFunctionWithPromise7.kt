/*
 * Returns String::class every time and keeps no state, so repeated calls always give the same
 * reference.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

object ObnotorCameraFxModuleDefinitionLambda29AsyncFunctionWithPromise7 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
