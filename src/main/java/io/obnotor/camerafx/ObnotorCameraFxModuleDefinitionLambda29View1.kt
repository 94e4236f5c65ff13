package io.obnotor.camerafx

import kotlin.reflect.KClass

/**
 * Returns GlCameraView::class, which must be in this package because it is used without an import.
 */
object ObnotorCameraFxModuleDefinitionLambda29View1 : () -> Any {
  override fun invoke(): KClass<*> = GlCameraView::class
}
