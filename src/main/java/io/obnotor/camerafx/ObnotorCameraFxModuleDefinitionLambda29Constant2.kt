package io.obnotor.camerafx

/**
 * Returns true on each call from a stateless class typed as () -> Any.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant2 : () -> Any {
  override fun invoke(): Any = true
}
