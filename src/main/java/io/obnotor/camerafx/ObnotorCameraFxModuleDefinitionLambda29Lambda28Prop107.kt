package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Int::class on every invoke, with the return type narrowed to KClass.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop107 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
