package io.obnotor.camerafx

/**
 * Returns true on every call, boxed as Any for callers using the function type.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant11 : () -> Any {
  override fun invoke(): Any = true
}
