package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns String::class on each call from a stateless singleton function object.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop108 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
