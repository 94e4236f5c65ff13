package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Int::class on each invoke, narrowing the declared Any return type to KClass.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop110 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
