package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on every call, from a singleton with no state.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop11 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
