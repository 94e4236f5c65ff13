package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class every time, from an object with no fields to change it.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop105 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
