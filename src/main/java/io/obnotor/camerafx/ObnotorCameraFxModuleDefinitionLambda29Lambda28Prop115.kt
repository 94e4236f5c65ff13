package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns String::class every time, from a singleton with no fields to vary the result.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop115 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
