package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns Int::class every time, from an object declared as () -> Any.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop111 : () -> Any {
  override fun invoke(): KClass<*> = Int::class
}
