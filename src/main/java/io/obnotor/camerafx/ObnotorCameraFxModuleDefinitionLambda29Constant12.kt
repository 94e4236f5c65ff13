package io.obnotor.camerafx

/**
 * Returns true from invoke, with no fields, so separate instances give the same result.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant12 : () -> Any {
  override fun invoke(): Any = true
}
