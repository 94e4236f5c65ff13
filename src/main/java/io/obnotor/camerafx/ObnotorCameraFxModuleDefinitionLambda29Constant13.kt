package io.obnotor.camerafx

/**
 * Returns true each call; the class must be constructed before it can be invoked.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant13 : () -> Any {
  override fun invoke(): Any = true
}
