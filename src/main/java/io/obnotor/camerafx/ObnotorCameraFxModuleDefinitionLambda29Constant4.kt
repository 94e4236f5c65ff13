package io.obnotor.camerafx

/**
 * Returns true on every call, and callers must cast the Any to use it as Boolean.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant4 : () -> Any {
  override fun invoke(): Any = true
}
