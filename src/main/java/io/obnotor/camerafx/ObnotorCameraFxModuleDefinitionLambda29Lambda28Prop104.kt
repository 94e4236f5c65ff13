package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on each invoke, narrowing the declared Any result to KClass.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop104 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
