package io.obnotor.camerafx

/**
 * Returns true every time, from a class with no state and no constructor parameters.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant8 : () -> Any {
  override fun invoke(): Any = true
}
