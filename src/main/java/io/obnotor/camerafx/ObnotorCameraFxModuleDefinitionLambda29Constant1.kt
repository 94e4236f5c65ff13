package io.obnotor.camerafx

import ld.a_2

/**
 * The literal is interned, so every call returns the identical String instance.
 */
class ObnotorCameraFxModuleDefinitionLambda29Constant1 : a_2 {
  override fun invoke(): Any = "gles"
}
