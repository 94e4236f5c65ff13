package io.obnotor.camerafx

/**
 * Returns true on every call, typed as Any, so callers must cast to read it as Boolean.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant14 : () -> Any {
  override fun invoke(): Any = true
}
