package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on each call; the override narrows Any to KClass.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop10 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
