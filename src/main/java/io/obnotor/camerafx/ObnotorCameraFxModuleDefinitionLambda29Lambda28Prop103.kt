package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Double::class on every call, from a singleton declared as () -> Any.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop103 : () -> Any {
  override fun invoke(): KClass<*> = Double::class
}
