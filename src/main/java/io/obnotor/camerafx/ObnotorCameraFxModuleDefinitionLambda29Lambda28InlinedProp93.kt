/*
 * Zero-argument singleton whose every call returns the same String KClass.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

internal object ObnotorCameraFxModuleDefinitionLambda29Lambda28InlinedProp93 : () -> Any {
  public override operator fun invoke(): KClass<*> = String::class
}
