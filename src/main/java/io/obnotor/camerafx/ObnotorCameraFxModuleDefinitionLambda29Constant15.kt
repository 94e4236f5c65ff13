package io.obnotor.camerafx

/**
 * Returns false on every call, unlike the Constant2 through Constant14 classes, which all return
 * true.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant15 : () -> Any {
  override fun invoke(): Any = false
}
