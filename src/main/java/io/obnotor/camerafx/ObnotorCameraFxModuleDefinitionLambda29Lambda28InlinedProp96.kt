/*
 * Zero-argument singleton whose every call returns the same Double KClass.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

internal object ObnotorCameraFxModuleDefinitionLambda29Lambda28InlinedProp96 : () -> Any {
  public override operator fun invoke(): KClass<*> = Double::class
}
