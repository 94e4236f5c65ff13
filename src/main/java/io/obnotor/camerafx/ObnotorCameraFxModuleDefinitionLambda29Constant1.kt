/*
 * Returns the fixed string "gles" on each call; as a class, it needs an instance before invoke can
 * run.
 */
package io.obnotor.camerafx

class ObnotorCameraFxModuleDefinitionLambda29Constant1 : () -> Any {
  override fun invoke(): Any = "gles"
}
