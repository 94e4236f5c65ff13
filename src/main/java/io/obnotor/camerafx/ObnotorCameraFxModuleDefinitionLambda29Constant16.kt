package io.obnotor.camerafx

/**
 * Returns the integer 5, boxed as Any, on every call to invoke.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant16 : () -> Any {
  override fun invoke(): Any = 5
}
