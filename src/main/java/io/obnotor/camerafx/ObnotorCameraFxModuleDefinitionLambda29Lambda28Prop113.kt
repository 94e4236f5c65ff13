package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Int::class on every invoke from a stateless singleton function object.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop113 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
