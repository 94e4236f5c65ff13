package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on every invoke from a stateless singleton function object.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop101 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
