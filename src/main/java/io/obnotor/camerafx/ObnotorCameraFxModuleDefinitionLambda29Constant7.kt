package io.obnotor.camerafx

/**
 * Returns true on every call, boxed as Any for use through the function type.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant7 : () -> Any {
  override fun invoke(): Any = true
}
