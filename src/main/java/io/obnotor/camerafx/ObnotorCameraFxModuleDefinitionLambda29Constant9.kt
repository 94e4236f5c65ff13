package io.obnotor.camerafx

/**
 * Returns true on each call, like most of the numbered Constant classes shown alongside it.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant9 : () -> Any {
  override fun invoke(): Any = true
}
