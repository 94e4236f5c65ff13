package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Boolean::class on every call, from a singleton typed as a function returning Any.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop1 : () -> Any {
  override fun invoke(): KClass<*> = Boolean::class
}
