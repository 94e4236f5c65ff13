package io.obnotor.camerafx

/**
 * Returns true on each call; the class must be constructed before invoke is used.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant6 : () -> Any {
  override fun invoke(): Any = true
}
