package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on each call; callers see Any unless they use the object's own type.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop102 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
