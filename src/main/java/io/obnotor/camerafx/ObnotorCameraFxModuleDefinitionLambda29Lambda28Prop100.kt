package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class every time, with no state, so repeated calls always give the same
 * reference.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop100 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
