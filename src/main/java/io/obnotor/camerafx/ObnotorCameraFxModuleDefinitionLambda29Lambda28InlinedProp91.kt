/*
 * Stateless singleton function; each call returns Boolean's KClass, seen as Any.
 */
package io.obnotor.camerafx

import kotlin.reflect.KClass

internal object ObnotorCameraFxModuleDefinitionLambda29Lambda28InlinedProp91 : () -> Any {
  public override operator fun invoke(): KClass<*> = Boolean::class
}
