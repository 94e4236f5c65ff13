package io.obnotor.camerafx

/**
 * Returns true from invoke, so all instances of this class always give the same result.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant5 : () -> Any {
  override fun invoke(): Any = true
}
