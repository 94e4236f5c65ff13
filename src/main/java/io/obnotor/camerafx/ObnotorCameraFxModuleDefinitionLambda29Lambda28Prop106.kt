package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Int::class on each call, from a singleton typed as a function returning Any.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop106 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
