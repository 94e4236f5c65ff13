package io.obnotor.camerafx

/**
 * Returns true every time; no constructor arguments and no fields affect the result.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant3 : () -> Any {
  override fun invoke(): Any = true
}
