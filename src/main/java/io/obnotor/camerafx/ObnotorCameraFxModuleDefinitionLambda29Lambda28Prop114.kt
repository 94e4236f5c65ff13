package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns String::class on each call, typed more narrowly than the Any the interface declares.
 */
object ObnotorCameraFxModuleDefinitionLambda29Lambda28Prop114 : () -> Any {
  override fun invoke(): KClass<*> = String::class
}
