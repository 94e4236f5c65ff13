package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns String::class on each call; repeated calls always yield the same class reference.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop112 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
