package io.obnotor.camerafx

/**
 * Returns true on every call; each instance behaves the same because the class holds no state.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant10 : () -> Any {
  override fun invoke(): Any = true
}
