package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns String::class every time; callers using () -> Any must cast to KClass.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop109 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
